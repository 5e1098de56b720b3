/*
 * Checks for and installs firmware on one device, identified by the dev_id intent extra. A single
 * button moves through version_state: first it scans the LAN for the device and, once found, asks
 * the server for the available firmware; next it downloads the chosen image into app storage;
 * finally it sends that file to the device's LAN address. Each network step answers through an
 * HttpCallback that parses the JSON reply, stores results in fields and the local database, and
 * posts a message code to the handler, which alone changes the views and version_state. Fields
 * filled by one step are read by the next, so the steps only work in this order.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import www.robinwatch.squid.Config;
import www.robinwatch.squid.network.HttpCallback;

public class ActivityFwUpdate extends Activity implements View.OnClickListener {
	
	private RelativeLayout backBtn;
	private TextView activity_title_tv;
	private TextView newversiontip,progressBartip;
	private TextView tip;
	private Button start_btn;
	private AppUtils appUtils;
	/**
	 * dev_version and desk_version hold the device's stored version and the chosen target version
	 * as decimal strings.
	 */
	private String dev_id, dev_type,dev_version,desk_version;
	/**
	 * ipString is this phone's Wi-Fi address, used for the LAN scan and to drop the phone's own
	 * entry from the scan results; dev_ipString is the device address the update is sent to.
	 */
	private String ipString,dev_ipString;
	/**
	 * path is the server location of the chosen image, savepath and savename where it is written,
	 * newversiontipString the release note shown for it.
	 */
	private String path,savepath,savename,newversiontipString;
	/**
	 * Byte length of the downloaded image, read once the download finishes and used to scale
	 * update progress.
	 */
	private long filelen;
	
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	
	/**
	 * Message codes from the callbacks to the handler; handleMessage switches on them, so each
	 * value must stay distinct.
	 */
	private final int NOT_IN_LAN = 0;
	private final int IS_NEW_VERSION = 1;
	private final int HAVE_NEW_VERSION = 2;
	private final int GET_SERVE_FW_VERSION_ERRO = 3;
	private final int FW_DOWNLOAD_SUCCESS = 4;
	private final int FW_DOWNLOAD_ERRO = 5;
	private final int FW_UPDATE_GOING = 6;
	private final int FW_UPDATE_SUCCESS = 7;
	private final int FW_UPDATE_ERRO = 8;
	private final int TOKEN_ERRO = 9;
	private final int FW_UPDATE_SRART = 10;
	
	/**
	 * Becomes 1 on HAVE_NEW_VERSION and 2 on IS_NEW_VERSION or FW_UPDATE_SUCCESS; the start button
	 * and onResume branch on it.
	 */
	private int version_state = 0; // 0,初始状态；1，有新版本；2，已是最新版本

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fwupdate);
		appUtils = (AppUtils) getApplication();
		appUtils.addActivity(this);
		initdata();
		initui();
		// ipString must be set before the first button press, because checkfw passes it to the LAN
		// scan.
		getMyip();
	}

	@Override
	protected void onDestroy() {
		appUtils.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored version is read again so that a value written while the screen was hidden
		// shows up; in state 1 the text naming the found target version is left as it is.
		int ver = AppUtils.databaseManager.getDeviceVer(dev_id);
		if(version_state == 0)
		{
			tip.setText(getResources().getString(R.string.now_fw_ver_is)+ ver);
		}else if(version_state == 1)
		{
			
		}else if(version_state == 2)
		{
			tip.setText(getResources().getString(R.string.now_fw_ver_is)+ ver);
			newversiontip.setText("");
		}
	}
	
	/**
	 * 获取wifi下ip
	 */
	private void getMyip() {
		// Reads the IPv4 address of the current Wi-Fi connection and stores it as dotted text in
		// ipString.
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		ipString = intToIp(ipAddress);
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}
	
	private void initdata() {
		dev_id = getIntent().getStringExtra("dev_id");
		// Characters at index 2 to 5 of dev_id give the device type used for the firmware lookup
		// and the file name; dev_id needs at least six characters or substring throws.
		dev_type = dev_id.substring(2, 6);
	}

	private void initui() {
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		activity_title_tv = ((TextView) findViewById(R.id.activity_title_tv));
		activity_title_tv.setText(R.string.activity_fwupdate);
		
		newversiontip = (TextView) findViewById(R.id.newversiontip);
		newversiontip.setText("");
		progressBartip = (TextView) findViewById(R.id.progressBartip);
		
		tip = (TextView) findViewById(R.id.tip);
		tip.setText("");
		start_btn = (Button) findViewById(R.id.start_btn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		start_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(version_state == 0)
				{
					progressDialog = ProgressDialog.show(ActivityFwUpdate.this, "",
							getResources().getString(R.string.wait_check_fwver));
					checkfw();
				}else if(version_state == 1)
				{
					// The file name needs desk_version, and the download needs path, both set by
					// checkFwVersionback before state 1 is reached.
					savepath = ActivityFwUpdate.this.getFilesDir().getPath();
					savename = dev_type + "v" + desk_version +".bin";
					L.i(savepath + "/"+ savename);
					// FW_UPDATE_SRART makes the handler disable the button and show the
					// in-progress text while the download runs.
					Message message = new Message();
					message.what = FW_UPDATE_SRART;
					handler.sendMessage(message);
					AppUtils.squid.downLoadFWFile(path, savepath, savename,downLoadFWFileback);
				}else if(version_state == 2)
				{
					// In state 2 the device is up to date or was just updated, so the button only
					// closes the screen.
					ActivityFwUpdate.this.finish();
				}
			}
		});
	}
	
	private void checkfw(){
		// Starts the chain: searchDeviceback handles the scan reply and, if the device is present,
		// starts the version query.
		AppUtils.squid.searchAllDeviceSoon(ipString, searchDeviceback);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	HttpCallback searchDeviceback = new HttpCallback() {
		@Override
		public void excute(String obj) {
			L.i("searchDeviceback:" + obj);
			Boolean is_inlan = false;
			try {
				// A leading byte-order mark would make the JSON parser reject the reply, so it is
				// dropped first.
				if (obj != null && obj.startsWith("\uFEFF")) {
					obj = obj.substring(1);
				}
				JSONArray jsonArray = new JSONArray(obj);
				ArrayList<String> devids_lan = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String dev_ip = jsonObject
							.getString("ip");
					// The phone's own entry in the scan is skipped.
					if (ipString.equals(dev_ip)) {
						continue;
					}
					String fw_ver = jsonObject.getString("ver");
					String id = jsonObject.getString("id");	
					// Every other device found gets its firmware version and address saved, not
					// only the one being updated.
					AppUtils.databaseManager.updateDeviceLanInfo(id, fw_ver, dev_ip);
					// Only the first entry with the target id acts, so a duplicate entry does not
					// start a second version query.
					if(id.equals(dev_id)&& !is_inlan)
					{
						is_inlan = true;
						dev_ipString = dev_ip;
						// The token is checked first; the firmware query runs inside its callback.
						appUtils.judgeTokenFiveMinute(ActivityFwUpdate.this, new TokenJudgeCallback() {
							@Override
							public void excute() {
								AppUtils.squid.checkFwVersion(
										AppUtils.token, dev_type, checkFwVersionback);
							}
						});
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Also reached when parsing fails before the device was matched, so a bad reply is
			// shown as not in the same LAN.
			if(!is_inlan)
			{
				Message message = new Message();
				message.what = NOT_IN_LAN;
				handler.sendMessage(message);
			}	
		}
	};
	
	HttpCallback checkFwVersionback = new HttpCallback() {
		
		@Override
		public void excute(String obj) {
			L.i("checkFwVersionback:" + obj);
			try {
				if (obj != null && obj.startsWith("\uFEFF")) {
					obj = obj.substring(1);
				}
				JSONObject json = new JSONObject(obj);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if(json.getString("code").equals("10000")) 
				{
					JSONArray jArray = json.getJSONArray("result");
					HashMap<String, String> noteHashMap = new HashMap<String, String>(); 
					int newversion = 0;
					
					// Inside this loop dev_type and path are locals that hide the fields of the
					// same name; after the loop the names refer to the fields again.
					for(int i=0;i < jArray.length();i++)
					{
						JSONObject jsonObject = jArray.getJSONObject(i);
						// A non-numeric ver throws, which the catch turns into
						// GET_SERVE_FW_VERSION_ERRO.
						int ver = Integer.valueOf(jsonObject.getString("ver"));
						String dev_type = jsonObject.getString("dev_type");
						String path = jsonObject.getString("path");
						String note = jsonObject.getString("note");
						// Notes are keyed by version so the note for whichever version is chosen
						// below can be looked up.
						noteHashMap.put(ver+"",note);
						if(ver > newversion)
						{
							newversion = ver;
						}
						AppUtils.databaseManager.saveFwinfo(dev_type, ver+"", path,"");
					}
					int device_ver = AppUtils.databaseManager.getDeviceVer(dev_id);
					dev_version = device_ver+"";
					if(device_ver < newversion)
					{
						Message message = new Message();
						message.what = HAVE_NEW_VERSION;
						int ver = 0;
						// Since device_ver is below newversion, del is at least 1. An odd gap
						// picks newversion, an even gap newversion minus one: device 3 with newest
						// 6 gives del 3 and target 6, device 3 with newest 5 gives del 2 and
						// target 4.
						int del = newversion - device_ver;
						if(del%2 ==1)
						{
							ver = newversion;
						}else
						{
							ver = newversion - 1;
						}
						
						newversiontipString = noteHashMap.get(ver+"");
						// The target's download path comes back from the rows saved in the loop,
						// using the dev_type field.
						path = AppUtils.databaseManager.getFwinfoPath(dev_type, ver+"");
						desk_version = ver+"";
						handler.sendMessage(message);
					}else
					{
						Message message = new Message();
						message.what = IS_NEW_VERSION;
						handler.sendMessage(message);
					}	
				}
				else if(json.getString("code").equals("20005")) //token错误
				{
					Message message = new Message();
					message.what = TOKEN_ERRO;
					handler.sendMessage(message);
				}
				else if(json.getString("code").equals("30000")) //固件没信息，都是最新版本
				{
					Message message = new Message();
					message.what = IS_NEW_VERSION;
					handler.sendMessage(message);
				}
				else
				{
					Message message = new Message();
					message.what = GET_SERVE_FW_VERSION_ERRO;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = GET_SERVE_FW_VERSION_ERRO;
				handler.sendMessage(message);
			}
		}
	};
	
	/**
	 * Built on the activity's thread, so view changes made in handleMessage run there whatever
	 * thread the callbacks use.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOT_IN_LAN:
				// The progress dialog only exists after a check started from state 0, hence the
				// null test.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				int device_ver = AppUtils.databaseManager.getDeviceVer(dev_id);
				tip.setText(getResources().getString(R.string.now_fw_ver_is)+ device_ver);
				Toast.makeText(ActivityFwUpdate.this,getResources().getString(R.string.not_in_same_lan_tip),
						Toast.LENGTH_SHORT).show();
				break;
			case IS_NEW_VERSION:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				device_ver = AppUtils.databaseManager.getDeviceVer(dev_id);
				tip.setText(getResources().getString(R.string.now_fw_ver_is)+ device_ver);
				start_btn.setText(getResources().getString(R.string.sure));
				version_state = 2;
				Toast.makeText(ActivityFwUpdate.this,
						getResources().getString(R.string.is_new_fwver), Toast.LENGTH_SHORT).show();
				break;
			case HAVE_NEW_VERSION:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				version_state = 1;
				tip.setText(getResources().getString(R.string.now_fw_ver_is) + dev_version + getResources().getString(R.string.find_new_fw_is)+ desk_version);
				Toast.makeText(ActivityFwUpdate.this,getResources().getString(R.string.find_new_fw),
						Toast.LENGTH_SHORT).show();
				start_btn.setText(getResources().getString(R.string.begin_update));
				newversiontip.setText(newversiontipString);
				break;
			case GET_SERVE_FW_VERSION_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				device_ver = AppUtils.databaseManager.getDeviceVer(dev_id);
				tip.setText(getResources().getString(R.string.now_fw_ver_is)+ device_ver);
				Toast.makeText(ActivityFwUpdate.this,getResources().getString(R.string.get_fw_erro),
						Toast.LENGTH_SHORT).show();
				break;
			case FW_DOWNLOAD_SUCCESS:
				// fwUpdate runs on its own thread rather than the handler's; its progress and
				// result come back through fwUpdateback.
				new Thread(){  
		            public void run() {
		            	AppUtils.squid.fwUpdate(dev_ipString, savepath+"/"+savename, dev_type, desk_version, fwUpdateback);
		            	
		            };  
		        }.start();
				break;
			case FW_DOWNLOAD_ERRO:
				start_btn.setEnabled(true);
				start_btn.setBackground(getResources().getDrawable(R.drawable.gradientbutton_cyan));
				start_btn.setText(getResources().getString(R.string.begin_update));
				Toast.makeText(ActivityFwUpdate.this,getResources().getString(R.string.fw_down_erro),
						Toast.LENGTH_SHORT).show();
				break;
			case FW_UPDATE_GOING:
				// result is read as a count of 256-byte blocks sent: with filelen 51200 there are
				// 200 blocks, so a result of 50 shows 25 %.
				int state = (int) msg.obj;
				long p = (state*100)/(filelen/256);
				progressBar.setProgress((int)p);
				progressBartip.setText(p + " %");			
				break;
			case FW_UPDATE_SUCCESS:
				start_btn.setEnabled(true);
				start_btn.setBackground(getResources().getDrawable(R.drawable.gradientbutton_cyan));
				Toast.makeText(ActivityFwUpdate.this,getResources().getString(R.string.fw_update_success),
						Toast.LENGTH_SHORT).show();
				progressBar.setProgress(100);
				progressBartip.setText("100 %");
				start_btn.setText(getResources().getString(R.string.sure));
				version_state = 2;
				tip.setText(getResources().getString(R.string.now_fw_ver_is) + desk_version);
				newversiontip.setText("");
				// Storing the new version lets onResume and later checks show it.
				AppUtils.databaseManager.updateDeviceVer(dev_id, Integer.valueOf(desk_version));
				break;
			case FW_UPDATE_ERRO:
				start_btn.setEnabled(true);
				start_btn.setBackground(getResources().getDrawable(R.drawable.gradientbutton_cyan));
				start_btn.setText(getResources().getString(R.string.begin_update));
				Toast.makeText(ActivityFwUpdate.this,getResources().getString(R.string.fw_update_erro),
						Toast.LENGTH_SHORT).show();
				break;
			case TOKEN_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				device_ver = AppUtils.databaseManager.getDeviceVer(dev_id);
				tip.setText(getResources().getString(R.string.now_fw_ver_is)+device_ver);
				appUtils.tokenErroTip(ActivityFwUpdate.this);
				break;
			case FW_UPDATE_SRART:			//升级进行中禁用按钮
				start_btn.setEnabled(false);
				start_btn.setBackground(getResources().getDrawable(R.drawable.gradientbutton_gray));
				start_btn.setText(getResources().getString(R.string.fwupdate_going));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reports the download result; on success filelen is taken from the saved file before the
	 * update is started.
	 */
	HttpCallback downLoadFWFileback = new HttpCallback() {
		@Override
		public void excute(String obj) {
			L.i("downLoadFWFileback:" + obj);
			try {
				if (obj != null && obj.startsWith("\uFEFF")) {
					obj = obj.substring(1);
				}
				JSONObject json = new JSONObject(obj);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals(Config.DOWNLOAD_SUCCESS)) {				//download success
					File  file = new File(savepath, savename);	
					// filelen must be set before FW_DOWNLOAD_SUCCESS is sent, because the progress
					// math divides by it.
					filelen = file.length();
					Message message = new Message();
					message.what = FW_DOWNLOAD_SUCCESS;
					handler.sendMessage(message);
				}else if(json.getString("code").equals("20005")) //token错误
				{
					Message message = new Message();
					message.what = TOKEN_ERRO;
					handler.sendMessage(message);
				}else {																//download erro
					Message message = new Message();
					message.what = FW_DOWNLOAD_ERRO;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = FW_DOWNLOAD_ERRO;
				handler.sendMessage(message);
			}
		}
	};
	
	/**
	 * Receives the device's update replies: progress codes carry a block count, and final codes
	 * end with success or failure.
	 */
	HttpCallback fwUpdateback = new HttpCallback() {
		@Override
		public void excute(String obj) {
			L.i("searchDeviceback:" + obj);
			try {
				if (obj != null && obj.startsWith("\uFEFF")) {
					obj = obj.substring(1);
				}
				JSONObject json = new JSONObject(obj);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// A code matching none of the three branches sends no message and changes nothing.
				if(json.getString("code").equals(Config.FW_UPDATE_GOING))	//ing
				{
					Message message = new Message();
					message.obj = json.getInt("result");
					message.what = FW_UPDATE_GOING;
					handler.sendMessage(message);
				}else if(json.getString("code").equals(Config.FW_UPDATE_SUCCESS))	//success
				{
					Message message = new Message();
					message.what = FW_UPDATE_SUCCESS;
					handler.sendMessage(message);
				}else if(json.getString("code").equals(Config.FW_UPDATE_ERRO))	//erro
				{
					Message message = new Message();
					message.what = FW_UPDATE_ERRO;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = FW_UPDATE_ERRO;
				handler.sendMessage(message);
			}
		}
	};
}
