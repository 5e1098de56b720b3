/*
 * Shows the signed-in user's devices as a list and lets the user toggle each device or open it for
 * detailed control. Server replies arrive in getDevicesback and are written to the local database.
 * updateList then rebuilds Device objects from the database and posts UPDATE_UI, whose handler
 * copies them into the adapter's list. All UI work goes through one Handler, and flags and
 * timestamps shared by the callbacks, the handler and the lifecycle methods decide when a refresh
 * may be applied. Refreshing and the broadcast receivers are active only between onResume and
 * onPause.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.DeviceClock;
import com.quavenix.robinmanage.model.DevicePhotoAlbum;
import com.quavenix.robinmanage.model.ParseIoState;
import com.quavenix.robinmanage.model.RefreshDeviceServeData;
import com.quavenix.robinmanage.update.AppUpdate;
import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.LanCtlSystem;
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

/**
 * Activity that owns the device list; it also asks for the app version once per instance and needs
 * two back presses to leave.
 */
public class ActivityMyDevice extends Activity {
    
	/**
	 * Message codes for the handler: callbacks post these so that toasts, dialogs, navigation and
	 * list changes all happen inside handleMessage.
	 */
	private static final int UPDATE_UI = 0x01;
	private static final int RE_LOGIN = 0x02;
	private static final int TOKEN_TIMEOUT = 0x03;
	private static final int DEVICE_OFFLINE = 0x04;
	private static final int SERVER_EXCEPTION = 0x05;
	private static final int NET_TIMEOUT = 0x06;
	private static final int GET_APPVERSION_SUCCESS = 0x07;
	private static final int GET_APPVERSION_FAIL = 0x08;
	private static final int GOTO_CTLPAGE = 0x09;
	private static final int DEVICE_ONT_EXIT = 0x0a;
	private static final int UPDATE_ONE_DEVICE = 0x0b;
	private static final int RELOGIN_NOTICE = 0x0c;
    private ListView device_listview;
    private MyDeviceAdapter adapter = null;
    /**
     * Backing list given to the adapter; it is assigned only in onCreate and afterwards refilled
     * in place by updateListAtom, so the adapter always sees the same list object.
     */
    private List<Object> listdevice = null; 
    /**
     * True only between onResume and onPause; while it is false, getDevicesback ignores replies
     * and no list rebuild is started from them.
     */
    private Boolean is_getdevicestate = true;
    private DatabaseManager databaseManager;
    private RelativeLayout addRelativeLayout;
    private RelativeLayout aboutRelativeLayout;
    private TextView tip_tv;
    private long lastbacktime = 0;
    private Squid squid;
    /**
     * Gate for getDevicesback: cleared as soon as a reply is taken, and set again by the UPDATE_UI
     * handler, by the 20005/20006 branches or after an exception, so replies arriving in between
     * are dropped.
     */
    private boolean can_oprate_UI = true;
    /**
     * Time of the latest device fetch, compared with controlDevice_time before a rebuilt list is
     * shown.
     */
    private long getDevice_time = 0;
    /**
     * Time of the last switch tap, stamped again when the switch reply arrives; a refresh fetched
     * within 2000 ms after it is not shown.
     */
    private long controlDevice_time = 0;
    /**
     * Cleared while a switch request is pending so that a refresh cannot overwrite the image drawn
     * at tap time; flcontrolback sets it again.
     */
    private boolean can_update_UI = true;
    private AppUtils appUtils;
    /**
     * Lets judgeAppVersion send the version request only on its first call in this instance.
     */
    private boolean is_first_start = true;
    /**
     * True while resumed; judgeupdate shows its dialog only then.
     */
    private boolean is_appear = false;
    /**
     * Set when at least one offline device in the current reply is being pinged over the LAN,
     * which delays the list rebuild.
     */
    private boolean isDeviceGetStateFromLan = false ;
    /**
     * Id of the device last switched from this list; the DEVICE_OFFLINE handler reports on it.
     */
    private String ctlDeviceIdString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydevice);
		// The Application object is an AppUtils; the activity registers itself there and takes the
		// shared squid client and database from its static fields.
		appUtils = (AppUtils) getApplication();
		appUtils.addActivity(this);
		squid = AppUtils.squid;
		appUtils.activityMyDevice = this;
		databaseManager = AppUtils.databaseManager;
		tip_tv = (TextView) findViewById(R.id.tip_tv);
		device_listview = (ListView) findViewById(R.id.device_listview);
		listdevice = new ArrayList<Object>();
		addRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
		aboutRelativeLayout = (RelativeLayout) findViewById(R.id.aboutRelativeLayout);
		
		addRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    	startActivity(new Intent(ActivityMyDevice.this , CaptureActivity.class));
			}
		});
		
		aboutRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    	startActivity(new Intent(ActivityMyDevice.this , ActivityAbout.class));
			}
		});
		listdevice.clear();
		adapter = new MyDeviceAdapter(this, listdevice);
		device_listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Version check runs once at creation; the answer comes back through getappversionback.
		judgeAppVersion();
		// Created here so that the first updataDevices call in onResume already has a refresher.
		refreshDeviceServeData = new RefreshDeviceServeData();
	}

	private void judgeAppVersion() {
        if ( is_first_start ) {
            is_first_start = false;
            squid.getAppVersion(getappversionback);
        }	    
    }

    @Override
    protected void onDestroy() {
        L.i("ActivityMyDevice onDestroy");
        appUtils.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Stamps the fetch time, shows what the database already holds at once, then hands
     * getDevicesback to the refresher so that server replies keep the store current.
     */
    private void updataDevices() {
        getDevice_time = System.currentTimeMillis();
        updateList();
        if (refreshDeviceServeData == null){
            refreshDeviceServeData = new RefreshDeviceServeData();
        }
        refreshDeviceServeData.startRun(this, getDevicesback);
    }

    @Override
    protected void onResume() {
        // Flags are re-armed before updataDevices so that the first reply after resuming is
        // accepted.
        is_getdevicestate = true;
        can_oprate_UI = true;
        can_update_UI = true;
        is_appear = true;
        updataDevices();
        // Cleared after updataDevices has posted its rebuild, so that pending rebuild does not
        // block the next updateList call.
        is_updatingUI = false;
        super.onResume();
        // Receivers are registered here and unregistered in onPause, so broadcasts only reach a
        // visible list.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("DEVICE_ONLINE_NOTICE");
        registerReceiver(mBroadcastReceiver , myIntentFilter);
        
        IntentFilter reloginIntentFilter = new IntentFilter();
        reloginIntentFilter.addAction("RELOGIN_NOTICE");
        registerReceiver(reloginBroadcastReceiver, reloginIntentFilter);
    }

    @Override
    protected void onPause() {
        // Stopping the refresher and clearing the flags makes any late reply fall through
        // getDevicesback without touching the list or the UI.
        if (refreshDeviceServeData != null) {
            refreshDeviceServeData.stopRun();
        }
        is_getdevicestate = false;
        can_oprate_UI = false;
        is_appear = false;
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(reloginBroadcastReceiver);
    }
    
    @Override
    protected void onStart() {
        // isForeground is a static flag shared by the app's activities; it is false after onStop
        // found isAppOnForeground false, and in that case LAN info is refreshed on return.
        if (AppUtils.isForeground == false) {
            L.i(" ### upDateLanInfo ");
            AppUtils.appUtils.upDateLanInfo();
        }
        AppUtils.isForeground = true ;
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The shared flag is cleared only when isAppOnForeground reports false, so switching
        // between the app's own activities leaves it set.
        if (AppUtils.appUtils.isAppOnForeground() == false) {
            AppUtils.isForeground = false ;
        }      
    }

    /**
     * Adapter over listdevice; getView draws one Device per row and wires its two click targets.
     */
    public class MyDeviceAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private List<Object> data;

		public MyDeviceAdapter(Context context, List<Object> data)
		{
			this.mInflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// New rows are inflated and their views looked up once; recycled rows reuse the holder
			// kept in the view's tag.
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_mydevice_item, null);
				holder.device_img = (ImageView) convertView.findViewById(R.id.device_img);
				holder.devicename_tv = (TextView) convertView.findViewById(R.id.devicename_tv);
				holder.is_online_tv = (TextView) convertView.findViewById(R.id.is_online_tv);
				holder.thief_img = (ImageView) convertView.findViewById(R.id.thief_img);
				holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
				holder.item_RelativeLayout = (RelativeLayout) convertView.findViewById(R.id.item_RelativeLayout);
				holder.clock_img = (ImageView) convertView.findViewById(R.id.clock_img);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final Device device = (Device) data.get(position);
			// The image follows the stored switch state, but an offline device is redrawn with the
			// off image further down regardless.
			if ( device.is_on(databaseManager) ) {
                holder.device_img.setBackgroundResource(DevicePhotoAlbum.devicePhotos.get(device.photo_id).deviceOnDrawable);
            } else {
                holder.device_img.setBackgroundResource(DevicePhotoAlbum.devicePhotos.get(device.photo_id).deviceOffDrawable);
            }
			// An unnamed device is labelled with the lighting_partner string followed by dev_id
			// from index 14 on, so dev_id needs at least 14 characters; an 18-character id adds
			// its last 4.
			if (device.name == null || device.name.isEmpty())
			{
				String nameString = getResources().getString(R.string.lighting_partner) + device.dev_id.substring(14);
				holder.devicename_tv.setText(nameString);
			}
			else
			{
				holder.devicename_tv.setText(device.name);
			}
			// online_state "0" means offline; any other value is shown as online.
			if (device.online_state.equals("0"))
			{
				holder.is_online_tv.setText(R.string.offline);
				holder.is_online_tv.setTextColor(getResources().getColor(R.color.font_color_lightgray));
				holder.device_img.setBackgroundResource(DevicePhotoAlbum.devicePhotos.get(device.photo_id).deviceOffDrawable);
			}
			else
			{
				holder.is_online_tv.setText(R.string.online);
				holder.is_online_tv.setTextColor(getResources().getColor(R.color.dark_green));
			}
			// A guard_state or clock_state of 1 shows the thief or clock icon; any other value
			// hides it.
			if (device.guard_state == 1)
			{
				holder.thief_img.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.thief_img.setVisibility(View.GONE);
			}
			if(device.clock_state == 1) {
			    holder.clock_img.setVisibility(View.VISIBLE);
			}else {
                holder.clock_img.setVisibility(View.GONE);
            }
			// Tapping the image area of a row toggles that device.
			holder.relativeLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!NetCheck.isNetworkConnected(getApplication()))
					{
						Toast.makeText(getApplicationContext(), R.string.pleasecheacknet, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Reads the item now at this position, which is the current one even if
						// the list was refilled after the row was bound.
						Device device = (Device) data.get(position);
						if (device.online_state.equals("0"))
						{
						    AppUtils.appUtils.upDateLanInfo();
							Toast.makeText(ActivityMyDevice.this, R.string.device_offline_tip, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Before sending, the refresher's count is reset, the tap time is
							// stamped, refreshes are blocked and the device id is kept for the
							// DEVICE_OFFLINE handler.
							if (refreshDeviceServeData != null) {
								refreshDeviceServeData.reSetCount();
							}
							controlDevice_time = System.currentTimeMillis();
							can_update_UI = false;
		                    ctlDeviceIdString = device.dev_id ;
							// Show the toggled state right away, before the server answers
							ImageView img = (ImageView) v.findViewById(R.id.device_img);
							if (device.is_on(databaseManager)) {
				                img.setBackgroundResource(DevicePhotoAlbum.devicePhotos.get(device.photo_id).deviceOffDrawable);
                            } else {
                                img.setBackgroundResource(DevicePhotoAlbum.devicePhotos.get(device.photo_id).deviceOnDrawable);
                            }
							// The switch request is passed to judgeTokenFiveMinute as a callback,
							// and the reply to it goes to flcontrolback.
							appUtils.judgeTokenFiveMinute(ActivityMyDevice.this, new TokenJudgeCallback() {
								@Override
								public void excute() {
									device.switch_device(AppUtils.user_id, databaseManager, flcontrolback);
								}
							});
						}
					}		
				}
			});
			// Tapping the rest of the row opens FragmentActivityManageLight with the Device in the
			// extra "Device".
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Device device = (Device) data.get(position);
					// A switch was just tapped: open the control page only after a short delay
					if ( System.currentTimeMillis() - controlDevice_time < 100)
					{
						// Example: switch tapped at 5000 ms and row clicked at 5040 ms, so the
						// worker sleeps 60 ms and posts GOTO_CTLPAGE, and the page opens on the
						// main thread 100 ms after the tap; Math.max keeps the sleep from going
						// negative if the thread starts late.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(Math.max(0, 100 - (System.currentTimeMillis() - controlDevice_time)));
									Message msMessage = new Message();
									msMessage.what = GOTO_CTLPAGE;
									msMessage.obj = device;
									handler.sendMessage(msMessage);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					}
					else
					{
						Intent intent = new Intent(ActivityMyDevice.this,FragmentActivityManageLight.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("Device", device);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Holds one row's views so that getView skips findViewById on recycled rows.
	 */
	public final class ViewHolder
	{
		public ImageView device_img;
		public TextView devicename_tv;
		public TextView is_online_tv;
		public ImageView thief_img;
		public RelativeLayout relativeLayout;
		public RelativeLayout item_RelativeLayout; 
		public ImageView clock_img;
	}

	/**
	 * Answer to the version request: code "10000" passes its result object to
	 * GET_APPVERSION_SUCCESS, any other code posts GET_APPVERSION_FAIL, and a parse error is only
	 * logged.
	 */
	HttpCallback getappversionback = new HttpCallback()
	{

		@Override
		public void excute(String json2)
		{
			try
			{
				// A leading byte-order mark U+FEFF would make JSONObject fail to parse, so it is
				// dropped first; the other callbacks do the same.
				if (json2 != null && json2.startsWith("\ufeff"))
				{
					json2 = json2.substring(1);
				}
				JSONObject json = new JSONObject(json2);
				if (json.getString("code").equals("10000"))
				{
					JSONObject jsonresult = json.getJSONObject("result");
					Message msg = new Message();
					msg.what = GET_APPVERSION_SUCCESS;
					msg.obj = jsonresult;
					handler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = GET_APPVERSION_FAIL;
					handler.sendMessage(msg);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reply to a device-list fetch started by the refresher; it syncs the database with the server
	 * and then triggers a list rebuild.
	 */
	HttpCallback getDevicesback = new HttpCallback()
	{ 
		@Override
		public void excute(String json2)
		{
			try
			{				
				// The reply is handled only while resumed and while no other reply is being
				// handled; clearing can_oprate_UI here drops overlapping replies.
				if (is_getdevicestate && can_oprate_UI)
				{
					can_oprate_UI = false;
		                isDeviceGetStateFromLan = false ;
			    
					if (json2 != null && json2.startsWith("\ufeff"))
					{
						json2 = json2.substring(1);
					}
					JSONObject json = new JSONObject(json2);
					if (json.getString("code").equals("10000"))
					{
						JSONArray jArray = json.getJSONArray("result");
						int jArrayCount = jArray.length();
						List<String> devidList = databaseManager.getAllDeviceid(AppUtils.user_id);
						int devidListCount = devidList.size();
						// Remove locally stored devices the server no longer reports
						for (int j = 0; j < devidListCount; j++)
						{
							boolean is_exit = false;
							for (int k = 0; k < jArrayCount; k++)
							{
								JSONObject jsonObject = jArray.getJSONObject(k);
								String dev_id = jsonObject.getString("dev_id");
								if (dev_id.equals(devidList.get(j)))
								{
									is_exit = true;
								}
							}
							if (!is_exit)
							{
								databaseManager.deleteDeviceById(devidList.get(j));
							}
						}
						// Each reported device is written back. dev_name, dev_mac, dev_ip and
						// dev_mode stay empty, and fw_ver and guard_state stay "0" unless the
						// io_state carries them.
						for (int i = 0; i < jArrayCount; i++)
						{
							JSONObject jsonObject = jArray.getJSONObject(i);
							final String dev_id = jsonObject.getString("dev_id");
							String dev_name = "";
							String fw_ver = "0";
							String hw_ver = jsonObject.getString("hw_ver");
							String online_state = jsonObject.getString("dev_state");
							String io_state = jsonObject.getString("io_state");
							String guard_state = "0";
							// An io_state that cannot be parsed becomes "0". Without timer data,
							// io1 replaces the raw string and io2 is appended, so io1 "1" and io2
							// "0" give "10". With timer data, the guard state, firmware and both
							// timer clocks are also taken.
							ParseIoState.DeviceState deviceState = ParseIoState.parse(io_state);
							if (deviceState == null)
							{
								io_state = "0";
							}
							else
							{
							    if ( null == deviceState.on_week ) {
							        if ( null != deviceState.io1 )
	                                {
	                                    io_state = deviceState.io1;
	                                }
	                                if ( null != deviceState.io2 )
	                                {
	                                    io_state = io_state + deviceState.io2;
	                                }
							    } else {
							        io_state = deviceState.io1 + deviceState.io2;
							        guard_state = deviceState.guardState + "";
							        fw_ver = deviceState.fw_ver + "";
							        // The on and off clocks are filled from the parsed state and
							        // stored for this user and device.
							        DeviceClock deviceClock = new DeviceClock();
                                    deviceClock.turnOnClock.dev_id = dev_id ;
                                    deviceClock.turnOnClock.user_id = AppUtils.user_id ;
                                    deviceClock.turnOnClock.time_hour = deviceState.on_time_hour ;
                                    deviceClock.turnOnClock.time_minute = deviceState.on_time_minute ;
                                    deviceClock.turnOnClock.week = deviceState.on_week ;
                                    deviceClock.turnOffClock.dev_id = dev_id ;
                                    deviceClock.turnOffClock.user_id = AppUtils.user_id ;
                                    deviceClock.turnOffClock.time_hour = deviceState.off_time_hour ;
                                    deviceClock.turnOffClock.time_minute = deviceState.off_time_minute ;
                                    deviceClock.turnOffClock.week = deviceState.off_week ;                          
                                    databaseManager.saveDeviceClock(AppUtils.user_id, dev_id, deviceClock);
							    }
							}
							String dev_mac = "";
							String dev_ip = "";
							String dev_mode = "";
							// A device online on the server clears its LAN offline record and is
							// saved in full. An offline device known on the LAN is probed with
							// tcpPing at its stored IP; any other device is saved as offline.
							if (!online_state.equals("1"))
	                            {
	                                boolean is_lan_device = AppUtils.databaseManager.judgeDeviceIsLan(AppUtils.user_id, dev_id);
	                                        
	                                if ( is_lan_device )
	                                {
	                                    // Offline on the server: check reachability over the LAN instead
	                                    isDeviceGetStateFromLan = true ;
	                                    String ipString = AppUtils.databaseManager.getDeviceLanIp(dev_id);
	                                    // A ping answer marks the device online and resets its
	                                    // offline record. No answer leaves judgeDeviceoffLanmap to
	                                    // choose "0" or "1". For LAN devices only the online state
	                                    // is written, not the rest of the row.
	                                    squid.tcpPing(ipString,new HttpCallback() {
	                                        @Override
	                                        public void excute(String buffer) {
	                                            if ( null == buffer )
	                                            {
	                                                if (AppUtils.appUtils.judgeDeviceoffLanmap(dev_id)) {
	                                                    databaseManager.updateDeviceOnlineState(dev_id ,"0" );
	                                                } else {
	                                                    databaseManager.updateDeviceOnlineState(dev_id , "1");
	                                                }
	                                            } else {
	                                                AppUtils.appUtils.reSetDeviceoffLanmap(dev_id);
	                                                databaseManager.updateDeviceOnlineState(dev_id, "1");
	                                            }
	                                        }
	                                    });
	                                } else {
	                                    databaseManager.saveDevice(AppUtils.user_id, dev_id, dev_name, fw_ver, hw_ver, io_state, dev_mac, dev_ip, online_state, dev_mode , guard_state );
	                                }
	                            } else {
	                                AppUtils.appUtils.reSetDeviceoffLanmap(dev_id);
	                                databaseManager.saveDevice(AppUtils.user_id, dev_id, dev_name, fw_ver, hw_ver, io_state, dev_mac, dev_ip, online_state, dev_mode , guard_state );
	                            }
						}
		                // When pings are out, the rebuild waits 1500 ms on a worker thread so that
		                // their results can reach the database first; otherwise the list is
		                // rebuilt at once.
		                if (is_getdevicestate) {
		                    if (isDeviceGetStateFromLan) {
		                        new Thread(new Runnable() {
	                                @Override
	                                public void run() {
	                                    try {
	                                        Thread.sleep(1500);
	                                        updateList();
	                                    } catch (InterruptedException e) {
	                                        e.printStackTrace();
	                                    }
	                                }
	                            }).start();
		                    } else {
		                        updateList();
		                    }
		                }      
					}
					else if (json.getString("code").equals("20002"))
					{
						// 20002: all of this user's devices are removed from the database and the
						// now empty list is shown.
						databaseManager.deleteUserDevice(AppUtils.user_id);
						if (is_getdevicestate)
						    updateList();
					}
					else if (json.getString("code").equals("20005"))
					{
					    if (is_getdevicestate)
					    {
					        // 20005: RE_LOGIN is posted only while resumed; the gate is reopened
					        // either way.
					        Message message = new Message();
	                        message.what = RE_LOGIN;
	                        handler.sendMessage(message);
					    }
						can_oprate_UI = true;
					}
					else if (json.getString("code").equals("20006"))
					{
						Message message = new Message();
						message.what = TOKEN_TIMEOUT;
						handler.sendMessage(message);
						can_oprate_UI = true;
					} 
					else { 
		                // Any other code: device info is gathered over the LAN instead, and the
		                // list is rebuilt when that call answers.
		                LanCtlSystem lanCtlSystem = new LanCtlSystem() ;
		                lanCtlSystem.getAllLanDeviceInfo(AppUtils.user_id, databaseManager, AppUtils.myip, squid, new HttpCallback() { 
                            @Override
                            public void excute(String buffer) {
                                updateList();
                            }
                        } );
					}
				}
	                }
			catch (Exception e1)
			{
				e1.printStackTrace();
				// Reopening the gate after a failure lets the next reply be processed.
				can_oprate_UI = true;
			} 
		}
	};

	/**
	 * Set by updateList and cleared by the UPDATE_UI handler, so at most one rebuild is in flight
	 * and listdevice_tmp is never cleared before the handler has copied it; volatile because
	 * updateList also runs on worker threads.
	 */
	private volatile boolean is_updatingUI = false;

	private RefreshDeviceServeData refreshDeviceServeData;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; every callback
	 * sends its UI work here.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATE_UI:
                    // The refresher's own fetch time replaces the local stamp whenever it has one.
                    if ( refreshDeviceServeData != null && refreshDeviceServeData.getDevice_time != 0 )
	               {
	                    getDevice_time = refreshDeviceServeData.getDevice_time;
	               }
				// Example: the switch reply sets controlDevice_time to 10,500; a rebuild fetched
				// at 11,800 is skipped because 1,300 is not above 2,000, while one fetched at
				// 12,600 is shown. The empty-list tip follows the new size.
				if (can_update_UI && (getDevice_time - controlDevice_time > 2000))
				{
					updateListAtom(listdevice_tmp);
                    if (listdevice_tmp.size() == 0)
                    {
                        tip_tv.setVisibility(View.VISIBLE);
                    }
                    else 
                    {
                        tip_tv.setVisibility(View.GONE);
                    }
				} 
				// Both gates reopen even when the rebuild was skipped, so the next reply and
				// rebuild can go ahead.
				can_oprate_UI = true;
				is_updatingUI = false;
				break;
			case RE_LOGIN:
			    appUtils.tokenErroTip(ActivityMyDevice.this);
				break;
				
			case SERVER_EXCEPTION:
			    AppUtils.appUtils.upDateLanInfo();
                String server_exception = (String) msg.obj;
                if (server_exception == null)
                {
                    server_exception = "";
                }
                // The server code follows the tip text; when no code was passed, only the tip is
                // shown.
                Toast.makeText(ActivityMyDevice.this, getResources().getString(R.string.serve_exception_tip) + " " + server_exception, Toast.LENGTH_SHORT).show();
				break;
			case NET_TIMEOUT:
			    AppUtils.appUtils.upDateLanInfo();
				Toast.makeText(ActivityMyDevice.this, getResources().getString(R.string.net_timeout_tip), Toast.LENGTH_SHORT).show();
				break;
			case TOKEN_TIMEOUT:
				appUtils.tokenReGet(ActivityMyDevice.this);
				break;
			case GET_APPVERSION_SUCCESS:
				JSONObject json = (JSONObject) msg.obj;
				judgeupdate(json);
				break;
			case DEVICE_OFFLINE:
			    AppUtils.appUtils.upDateLanInfo();
			    // Without offLineTip or a device id, a plain toast is shown; otherwise a
			    // WAN-offline flag is set and offLineTip judges the last switched device.
			    if ( (AppUtils.offLineTip == null) || (ctlDeviceIdString == null) ) {
			        Toast.makeText(ActivityMyDevice.this, R.string.device_offline_tip, Toast.LENGTH_SHORT).show();
			    } else {
	                AppUtils.offLineTip.wanOfflineFlag = 1 ;
	                AppUtils.offLineTip.judgeOffline( ctlDeviceIdString , ActivityMyDevice.this );
			    }
				break;
			case DEVICE_ONT_EXIT:
				Toast.makeText(ActivityMyDevice.this, getResources().getString(R.string.device_not_exit_tip), Toast.LENGTH_SHORT).show();
				break;
			case GOTO_CTLPAGE:
				Device device = (Device) msg.obj;
				Intent intent = new Intent(ActivityMyDevice.this, FragmentActivityManageLight.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("Device", device);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case UPDATE_ONE_DEVICE:
        	    // A DEVICE_ONLINE_NOTICE carries DeviceId and DeviceState. The matching device is
        	    // marked online with the new io_state, and the list is refilled from a copy. The
        	    // copy holds the same Device objects, so the shown object itself changes. If
        	    // nothing matches, the list is left as it is.
        	    Intent mIntent = (Intent) msg.obj;
                String deviceState = mIntent.getStringExtra("DeviceState");
                String deviceId = mIntent.getStringExtra("DeviceId");
                List<Object> listdeviceTemp= new ArrayList<Object>() ;
                listdeviceTemp.addAll(listdevice) ;
                int count = listdeviceTemp.size();
                for ( int i = 0 ; i < count ; i++) {
                    Device devicetmp = (Device) listdeviceTemp.get(i) ;
                    if ( devicetmp.dev_id.equals(deviceId)) {
                        devicetmp.online_state = "1" ;
                        devicetmp.io_state = deviceState ;
                        listdeviceTemp.set(i, devicetmp) ; 
                        updateListAtom(listdeviceTemp);
                        break;
                    }
                }
				break;
			case RELOGIN_NOTICE :
			    // A relogin notice restarts the refresher so that fetching resumes with the new
			    // login.
			    if ( refreshDeviceServeData != null) {
                    refreshDeviceServeData.reStart();
                }
			    break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Filled by updateList off the handler and copied into listdevice by the UPDATE_UI handler.
	 */
	private List<Object> listdevice_tmp;
    /**
     * 1 while updateListAtom is refilling the list; a call made during that time is skipped.
     */
    private int listAtomFlag = 0;

	/**
	 * Loads the user's devices from the database, prepares each one (topic set to dev_id, shared
	 * squid, initDevice), collects them in listdevice_tmp and posts UPDATE_UI. It is synchronized
	 * because both the main thread and worker threads call it, and it does nothing while a rebuild
	 * is pending.
	 */
	private synchronized void updateList()
	{
	    if ( !is_updatingUI )
	    {
    		is_updatingUI = true;
    		List<Device> deviceList = databaseManager.getDevice(AppUtils.user_id);
            Device device;
    		if ( listdevice_tmp == null )
    		{
    		    listdevice_tmp = new ArrayList<Object>();
    		}
    		listdevice_tmp.clear();
    		L.i("deviceList.size() = " + deviceList.size());
    		for ( int i = 0; i < deviceList.size(); i++)
            {
                device = deviceList.get(i);
                device.topic = device.dev_id;
                device.squid = AppUtils.squid;
                device.initDevice(databaseManager);
                listdevice_tmp.add(device);
            }
    		Message message = new Message();
    		message.what = UPDATE_UI;
    		handler.sendMessage(message);
	    }
	}
	
	/**
	 * Replaces the contents of the adapter's own list in place and notifies the adapter; the
	 * caller's list is only read.
	 */
	private synchronized void updateListAtom( List<Object> list)
	{
		if (listAtomFlag == 0) {
         	 listAtomFlag = 1 ;
			listdevice.clear();
			listdevice.addAll(list);
			adapter.notifyDataSetChanged();
			listAtomFlag = 0 ;
        }
	}

	/**
	 * Reply to a switch request. It reopens refreshing and stamps controlDevice_time again, so the
	 * 2000 ms window counts from the reply. On 10000 nothing more is done and the next refresh
	 * shows the new state. The other codes are turned into handler messages, and a parse failure
	 * posts SERVER_EXCEPTION without a code.
	 */
	HttpCallback flcontrolback = new HttpCallback()
	{
		@Override
		public void excute(String json2)
		{
		    	L.i("xxx"+json2);
			can_update_UI = true;
			controlDevice_time = System.currentTimeMillis();
			try
			{
				if (json2 != null && json2.startsWith("\ufeff"))
				{
					json2 = json2.substring(1);
				}
				JSONObject json = new JSONObject(json2);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000"))
				{
					
				}
				else if (json.getString("code").equals("20002"))
				{
					Message message = new Message();
					message.what = DEVICE_ONT_EXIT;
					handler.sendMessage(message);
				}
				else if (json.getString("code").equals("20005"))
				{
				    if (is_getdevicestate)
				    {
    					Message message = new Message();
    					message.what = RE_LOGIN;
    					handler.sendMessage(message);
				    }
				}
				else if (json.getString("code").equals("20006"))
				{
					Message message = new Message();
					message.what = TOKEN_TIMEOUT;
					handler.sendMessage(message);
				}
				else if (json.getString("code").equals("20007"))
				{
					Message message = new Message();
					message.what = DEVICE_OFFLINE;
					handler.sendMessage(message);
				}
				else if (json.getString("code").equals("12580"))
				{
					Message message = new Message();
					message.what = NET_TIMEOUT;
					handler.sendMessage(message);
				}
				else if (json.getString("code").equals("20002"))
				{
					Message message = new Message();
					message.what = DEVICE_ONT_EXIT;
					handler.sendMessage(message);
				}
				else
				{
					Message message = new Message();
					message.what = SERVER_EXCEPTION;
					message.obj = json.getString("code");
					handler.sendMessage(message);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Message message = new Message();
				message.what = SERVER_EXCEPTION;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * Parses and logs the code of a reply and takes no further action for any code.
	 */
	HttpCallback controlback = new HttpCallback()
	{
		@Override
		public void excute(String json2)
		{
			L.i("xxx" + json2);
			try
			{
				if (json2 != null && json2.startsWith("\ufeff"))
				{
					json2 = json2.substring(1);
				}
				JSONObject json = new JSONObject(json2);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000"))
				{

				}
				else if (json.getString("code").equals("20002"))
				{

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	/**
	 * Offers an update when the server's version is higher than the installed one. If any field is
	 * missing, newVerCode stays 0 and nothing is offered. The download path is kept in url for the
	 * dialog button.
	 */
	private void judgeupdate(JSONObject json)
	{
		if (json != null)
		{
			float newVerCode = 0;
			String desc = "";
			try{
				newVerCode = Float.parseFloat(json.getString("ver"));
				url = json.getString("androidpath");
				desc = json.getString("desc");
			} catch(Exception e){
				e.printStackTrace();
			}

			float vercode = getVerCode();
			L.i("marlo fuck you newVerCode = " + newVerCode + ", vercode = " + vercode);
			if (newVerCode > vercode)
			{
				SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				String vString = newVerCode + "";
				// Per-version counter: the dialog shows again only after it wraps back to 0
				int count = settings.getInt(vString, 0);
				// Example for one version key: the dialog shows and 1 is stored, the next nine
				// checks raise it to 2 through 9 and then to 10, which wraps to 0, so the dialog
				// appears again on the eleventh check, once every ten checks.
				if (count == 0)
				{
				    // When not visible, the stored counter stays 0, so the next check can still
				    // show the dialog.
				    if (is_appear) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(vString, 1);
                        editor.commit();
                        StringBuffer sb = new StringBuffer();
                        sb.append(desc);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.find_new_ver));
                        builder.setMessage(sb.toString());
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setNegativeButton(getResources().getString(R.string.update_after), null);
                        builder.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The package is downloaded to robinwatchmangage_update.apk under
                                // APKFILE_PATH, or under the app's files directory when external
                                // storage is not mounted.
                                AppUpdate appUpdate = new AppUpdate(ActivityMyDevice.this);
                                String update_savepath = AppConfig.APKFILE_PATH;
                                String update_savename = "robinwatchmangage_update.apk";
                                update_savepath = getPath(update_savepath);
                                appUpdate.setNEWParam(url, update_savepath, update_savename);
                                appUpdate.startDownload();
                            }
                        });
                        AlertDialog dialogInfo = builder.create();
                        dialogInfo.show();
				    }
				}
				else
				{
					count = count + 1;
					if (count == 10)
					{
						count = 0;
					}
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(vString, count);
					editor.commit();
				}

			}

		}
	}

	/**
	 * Download path from the last version answer, read when the update button is pressed.
	 */
	private String url = "";

	/**
	 * With external storage mounted, the given directory is created if it is missing and returned;
	 * otherwise the app's internal files directory is used instead.
	 */
	private String getPath(String path)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File path1 = new File(path);
			if (!path1.exists())
			{
				path1.mkdirs();
			}
		}
		else
		{
			path = getFilesDir().getPath();
		}
		return path;
	}

	/**
	 * Installed versionName parsed as a float, or 0 when the package info cannot be found.
	 */
	public float getVerCode()
	{
		float verCode = 0;
		try
		{
			verCode = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return verCode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_mydevice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The menu opens the same screens as the add and about buttons in the layout.
		int id = item.getItemId();
		switch (id)
		{
		case R.id.adddevice:
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.personCenter:
			startActivity(new Intent(this, ActivityAbout.class));
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Example: the first press at 3000 ms shows the tip and stamps the time; a second press at
		// 4200 ms leaves; a second press at 5500 ms would show the tip again and restart the 2000
		// ms window.
		if (System.currentTimeMillis() - lastbacktime < 2000)
		{
			super.onBackPressed();
		}
		else
		{
			Toast.makeText(this, R.string.backout_tip, Toast.LENGTH_SHORT).show();
			lastbacktime = System.currentTimeMillis();
		}

	}
	
	/**
	 * Turns DEVICE_ONLINE_NOTICE broadcasts into UPDATE_ONE_DEVICE messages, passing the whole
	 * intent along.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("DEVICE_ONLINE_NOTICE"))
            {
                Message message = new Message();
                message.what = UPDATE_ONE_DEVICE;
                message.obj = intent;
                handler.sendMessage(message);
            }          
        }
    };
    
    /**
     * Turns RELOGIN_NOTICE broadcasts into messages that restart the refresher.
     */
    private BroadcastReceiver reloginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RELOGIN_NOTICE"))
            {
                Message message = new Message();
                message.what = RELOGIN_NOTICE;
                handler.sendMessage(message);
            } 
        }
    };
}
