/*
 * Shows a settings list for one lamp device and runs the action picked from it. initdata reads the
 * Device from the launching Intent and keeps its id, its type and a copy cast to its subtype.
 * initui builds the adapter, and updateUI refills the four rows. Tapping a row opens the Wi-Fi
 * binding or firmware screen, or asks for confirmation before a reset or delete request. Server
 * replies reach HttpCallback objects, which turn the reply code into a Message for handler, and
 * handler shows the toast, token prompt or offline check and, after a delete, closes the screens.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.model.LedLamp;
import com.quavenix.robinmanage.model.TapeLamp;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;
import com.quavenix.robinmanage.viewpart.SlideSwitchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class ActivityLightSetting extends Activity {
	private List<ListData> dataList;
	private ListView listView;
	private MyAdapter adapter;
	private RelativeLayout backBtn;
	private TextView activity_title_tv;
	private AppUtils appUtils;
	private FluorescentLamp fluorescentLamp;
	private TapeLamp tapeLamp;
	private LedLamp ledLamp;
	private String ipString="";
	private String dev_id,devicename;
	private int type_id;
	private boolean is_on=false;
	
	/**
	 * Message.what values posted by the two HttpCallbacks and switched on in handler; they must
	 * stay distinct, because handler picks its action by msg.what alone.
	 */
	private static final int WIFI_RESET_SUCCESS=0,WIFI_RESET_ERRO=1,DEL_DEVICE_SUCCESS=2,DEL_DEVICE_ERRO=3,TOKEN_ERRO=4,
			SET_GUARDMODE_SUCCESS=5,SET_GUARDMODE_ERRO=6,TOKEN_TIMEOUT=7,DEVICE_OFFLINE=8;


	/**
	 * Like the private lamp fields above, only the field that matches the device's type_id is
	 * filled by initdata; the others stay null.
	 */
	public FluorescentLampA fluorescentLampA;
	public LedA ledA;
	public LedAB ledAB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lightsetting);
		appUtils=(AppUtils) this.getApplication();
		appUtils.addActivity(this);
		// initdata must run first because it sets dev_id, which updateUI reads during initui;
		// initui in turn creates dataList and adapter before changeUI fills them.
		initdata();
		initui();
	}
	/**
	 * 
	 * @category touch Home button back
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home item acts like the back key and is reported as handled; any other
		// item goes to the default handling.
		boolean returnFlag ;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			returnFlag = true;
			break;
		default:
			returnFlag = super.onOptionsItemSelected(item);
			break;
		}
		return returnFlag;
	}
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilds the rows whenever the activity comes back to the front, so the firmware version
		// is re-read from the database; the first resume repeats the fill already done in
		// onCreate.
		updateUI();
	}
	

	@Override
	protected void onDestroy() {
		// Takes the activity back out of the AppUtils list that onCreate added it to.
		appUtils.removeActivity(this);
		super.onDestroy();
	}
	
	private void updateUI(){
		List<ListData> dataList_cp=new ArrayList<ListData>();
		ListData mdata0=new ListData();
		mdata0.img_res=R.drawable.device_wifi;
		mdata0.title_tv=getResources().getString(R.string.setting_wifi);
		mdata0.content_tv="";
		
		ListData mdata1=new ListData();
		mdata1.img_res=R.drawable.device_update;
		mdata1.title_tv=getResources().getString(R.string.check_fw_ver);
		// The version comes from the local database by dev_id; with ver 3 the row shows "V3.0".
		int ver=AppUtils.databaseManager.getDeviceVer(dev_id);
		mdata1.content_tv="V"+ver+".0";
		ListData mdata2=new ListData();
		mdata2.img_res=R.drawable.device_reset;
		mdata2.title_tv=getResources().getString(R.string.reset_defaults);
		mdata2.content_tv="";
		ListData mdata3=new ListData();
		mdata3.img_res=R.drawable.device_delete;
		mdata3.title_tv=getResources().getString(R.string.unbind);
		mdata3.content_tv="";
		// Row order is fixed: the click switch in getView maps positions 0 to 3 to Wi-Fi setting,
		// firmware, reset and delete, so reordering here needs that switch changed too.
		dataList_cp.add(mdata0);
		dataList_cp.add(mdata1);
		dataList_cp.add(mdata2);
		dataList_cp.add(mdata3);
		// Contents are replaced in place instead of assigning a new list, because the adapter
		// holds a reference to this same dataList object.
		dataList.clear();
		dataList.addAll(dataList_cp);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the rows through updateUI and is reachable from outside this class.
	 */
	public void changeUI(){
		updateUI();
	}
	
	private void initdata() {
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		activity_title_tv= (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_lightsetting);
		Intent intent=ActivityLightSetting.this.getIntent();
		Bundle bundle=intent.getExtras();
		// The extras must hold a Device under "Device"; a missing bundle or an object of another
		// class throws here and the activity fails to start.
		Device device=(Device) bundle.getSerializable("Device");
		dev_id=device.dev_id;
		type_id=device.type_id;
		// The same extra is cast again to the subtype named by type_id; a type_id that matches
		// none of these branches leaves every lamp field null.
		if(device.type_id==Device.TYPE_id_FluorescentLamp){
			fluorescentLamp=(FluorescentLamp)bundle.getSerializable("Device");
		}else if(device.type_id==Device.TYPE_id_TapeLamp){
			tapeLamp=(TapeLamp)bundle.getSerializable("Device");
		}else if(type_id==Device.TYPE_id_LedLamp){
			ledLamp=(LedLamp)bundle.getSerializable("Device");
		}else if(type_id==Device.TYPE_id_FluorescentLampA){
			fluorescentLampA=(FluorescentLampA)bundle.getSerializable("Device");
		}else if(type_id==Device.TYPE_id_LedA){
			ledA=(LedA)bundle.getSerializable("Device");
		}else if(type_id==Device.TYPE_id_LedAB){
			ledAB=(LedAB)bundle.getSerializable("Device");
		}
	}

	private void initui() {
		listView = (ListView)findViewById(R.id.listview);
		dataList=new ArrayList<ListData>();
		adapter= new MyAdapter(this,dataList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		changeUI();
	}
	 /**
	  * Holds the child views of one inflated row, stored as the row's tag, so a recycled row skips
	  * findViewById.
	  */
	 public final class ViewHolder{
		 public ImageView img;
		 public TextView title_tv;
		 public TextView content_tv;
		 public SlideSwitchView slideSwitchView;
	}
	 public final class ListData{
		 public int img_res;
		 public String title_tv;
		 public String content_tv;
		 /**
		  * Text state for the row switch: null hides it, "0" shows it off and "1" shows it on; any
		  * other value leaves the switch as the recycled view had it. updateUI leaves it null for
		  * all four rows.
		  */
		 public String slideSwitchView;
	}
	 
	 /**
	  * Binds the shared dataList to the list; getCount follows the list size, so
	  * notifyDataSetChanged after updateUI is enough to redraw.
	  */
	 public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<ListData> data;

		public MyAdapter(Context context,List<ListData> data){
			this.mInflater=LayoutInflater.from(context);
			this.data=data;
		}
		@Override
		public Object getItem(int position) {
			
			return position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// A null convertView means there is no row to recycle, so one is inflated and its
			// holder is saved as the tag; otherwise the saved holder is reused.
			if(convertView==null){
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.fragment_lightsetting_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.title_tv = (TextView)convertView.findViewById(R.id.title_tv);
				holder.content_tv = (TextView)convertView.findViewById(R.id.content_tv);
				holder.slideSwitchView = (SlideSwitchView)convertView.findViewById(R.id.switch_on_off);
				convertView.setTag(holder); 
			}else{
				holder = (ViewHolder)convertView.getTag();  
			}
			ListData listData =data.get(position);
			
			holder.img.setBackgroundResource(listData.img_res);
			holder.title_tv.setText(listData.title_tv);
			holder.content_tv.setText(listData.content_tv);
			if(listData.slideSwitchView==null){
				holder.slideSwitchView.setVisibility(View.GONE);
			}else if(listData.slideSwitchView.equals("0")){
				holder.slideSwitchView.setVisibility(View.VISIBLE);
				holder.slideSwitchView.setChecked(false);
			}else if(listData.slideSwitchView.equals("1")){
				holder.slideSwitchView.setVisibility(View.VISIBLE);
				holder.slideSwitchView.setChecked(true);
			}
			// A new listener is set on every bind, so a recycled view always acts on the position
			// it is currently showing, captured through the final parameter.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (position) {
					case 0:
						clickSetting();
						break;
					case 1:
						clickFwupdate();
						break;
					case 2:
						resetTip();
						break;
					case 3:
						deleteTip();
						break;
					default:
						break;
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Asks for confirmation before deleting; only the positive button calls deleteDeivce, and
	 * cancel just closes the dialog. On API 14 and up the dialog uses the Holo light theme.
	 */
	private void deleteTip(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    if(Integer.parseInt(Build.VERSION.SDK)<14){
	    	 builder = new AlertDialog.Builder(this);
	    }else{
	    	builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
	    }
		builder.setTitle(R.string.warning).setMessage(getResources().getString(R.string.be_sure_delete_device_tip))
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton(getResources().getString(R.string.delete_device), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteDeivce();
			}
		}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();             
		builder.show();
	}
	

	
	 /**
	  * Maps the delete reply: code "10000" posts DEL_DEVICE_SUCCESS and "20005" posts TOKEN_ERRO,
	  * while any other code, a missing code or unparsable text posts DEL_DEVICE_ERRO.
	  */
	 HttpCallback delDeviceback=new HttpCallback() {
			
			@Override
			public void excute(String result) {
				L.i("xxx"+result);
				try {
					// A leading byte order mark is dropped before parsing, because JSONObject
					// rejects text that starts with U+FEFF. A parse failure is reported as a failed
					// delete.
					if(result!=null &&result.startsWith("\uFEFF")){  
		            	result=result.substring(1);  
		            }
					JSONObject json=new JSONObject(result);
					if(json.getString("code").equals("10000")){
						Message message = new Message();
						message.what = DEL_DEVICE_SUCCESS;
						handler.sendMessage(message);
						
					}else if(json.getString("code").equals("20005")){
						Message message = new Message();
						message.what = TOKEN_ERRO;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = DEL_DEVICE_ERRO;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = DEL_DEVICE_ERRO;
					handler.sendMessage(message);
				}	
			}
		};
		
	/**
	 * The delete request is sent from the TokenJudgeCallback handed to
	 * appUtils.judgeTokenFiveMinute, using the static token and user_id held in AppUtils at that
	 * moment; delDeviceback receives the reply.
	 */
	private void deleteDeivce(){
		appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
			@Override
			public void excute() {
				AppUtils.squid.delDevice( dev_id, AppUtils.token, AppUtils.user_id, delDeviceback);
			}
		});
	}

	/**
	 * Same confirmation pattern as deleteTip, but the positive button starts wifiReset.
	 */
	private void resetTip(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    if(Integer.parseInt(Build.VERSION.SDK)<14){
	    	 builder = new AlertDialog.Builder(this);
	    }else{
	    	builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
	    }
		builder.setTitle(R.string.warning).setMessage(getResources().getString(R.string.reset_tip))
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				wifiReset();              
			}
		}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();             
		builder.show();
	}
	/**
	 * Maps the reset reply like delDeviceback, with the same byte order mark stripping, and also
	 * posts TOKEN_TIMEOUT for "20006" and DEVICE_OFFLINE for "20007"; other codes and parse
	 * failures post WIFI_RESET_ERRO.
	 */
	HttpCallback wifiResetback=new HttpCallback() {
		
		@Override
		public void excute(String result) {
			L.i("xxx"+ result);
			try {
				if(result!=null &&result.startsWith("\uFEFF")){  
	            	result=result.substring(1);  
	            }
				JSONObject json=new JSONObject(result);
				if(json.getString("code").equals("10000")){
					Message message = new Message();
					message.what = WIFI_RESET_SUCCESS;
					handler.sendMessage(message);
					
				}else if(json.getString("code").equals("20005")){
					Message message = new Message();
					message.what = TOKEN_ERRO;
					handler.sendMessage(message);
				}else if(json.getString("code").equals("20006")){
					Message message = new Message();
					message.what = TOKEN_TIMEOUT;
					handler.sendMessage(message);
				}else if(json.getString("code").equals("20007")){//设备离开wifi未上线DEVICE_OFFLINE
					Message message = new Message();
					message.what = DEVICE_OFFLINE;
					handler.sendMessage(message);
				}else{
					Message message = new Message();
					message.what = WIFI_RESET_ERRO;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = WIFI_RESET_ERRO;
				handler.sendMessage(message);
			}	
		}
	};

	/**
	 * Dispatches on type_id to the lamp object that initdata filled for that type, so the field
	 * used in each branch is the non-null one. Each request goes out through judgeTokenFiveMinute,
	 * and type_id values not listed here send no request.
	 */
	private void wifiReset(){
		if(type_id==Device.TYPE_id_FluorescentLamp){
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					fluorescentLamp.wifiReset(AppUtils.user_id, wifiResetback);	
				}
			});
		}else if(type_id==Device.TYPE_id_FluorescentLampA){
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					fluorescentLampA.wifiReset(AppUtils.user_id, wifiResetback);	
				}
			});
		}else if(type_id==Device.TYPE_id_LedA){
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					ledA.wifiReset(AppUtils.user_id, wifiResetback);
				}
			});
		}else if(type_id==Device.TYPE_id_LedAB){
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					ledAB.wifiReset(AppUtils.user_id, wifiResetback);
				}
			});
		}
	}

	// Handler处理消息
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that constructed the activity, so the toasts and finish
		// calls happen there rather than inside the HTTP callbacks.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WIFI_RESET_SUCCESS:
				Toast.makeText(ActivityLightSetting.this,getResources().getString(R.string.reset_success),
						Toast.LENGTH_SHORT).show();	
				break;
			case WIFI_RESET_ERRO:
				Toast.makeText(ActivityLightSetting.this,getResources().getString(R.string.reset_erro),
						Toast.LENGTH_SHORT).show();	
				break;
			case TOKEN_ERRO:
				appUtils.tokenErroTip(ActivityLightSetting.this);
				break;
			case TOKEN_TIMEOUT:
				appUtils.tokenReGet(ActivityLightSetting.this);
				break;
			case DEVICE_OFFLINE:
				// For an offline device the LAN info is refreshed first; if AppUtils.offLineTip
				// exists and dev_id is set, wanOfflineFlag is set to 1 before judgeOffline runs
				// for this device, and otherwise a plain offline toast is shown.
				AppUtils.appUtils.upDateLanInfo(); 
				if(AppUtils.offLineTip!=null&&dev_id!=null){
					AppUtils.offLineTip.wanOfflineFlag=1;
					AppUtils.offLineTip.judgeOffline(dev_id, ActivityLightSetting.this);
				}else{
					Toast.makeText(ActivityLightSetting.this,getResources().getString(R.string.device_offline_tip),
							Toast.LENGTH_SHORT).show();	
				}
				break;
			case DEL_DEVICE_SUCCESS:
				// The local database row is removed before the toast, and then both this activity
				// and appUtils.fragmentActivityManageLight are finished; the latter must be
				// non-null at this point or this throws.
				AppUtils.databaseManager.deleteDevice(AppUtils.user_id, dev_id);
				Toast.makeText(ActivityLightSetting.this,getResources().getString(R.string.delete_device_success),
						Toast.LENGTH_SHORT).show();	
				ActivityLightSetting.this.finish();
				appUtils.fragmentActivityManageLight.finish();
				break;
			case DEL_DEVICE_ERRO:
				Toast.makeText(ActivityLightSetting.this,getResources().getString(R.string.delete_device_erro),
						Toast.LENGTH_SHORT).show();	
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void clickFwupdate(){
		// ActivityFwUpdate receives only dev_id.
		Intent intent1 = new Intent(this, ActivityFwUpdate.class);
		intent1.putExtra("dev_id", dev_id);
			startActivity(intent1);
	}
	private void clickSetting(){
		// ActivityBindDevice gets "Activity_from" set to "dev_setting" along with dev_id.
		Intent intent = new Intent(this, ActivityBindDevice.class);
		intent.putExtra("Activity_from", "dev_setting");
		intent.putExtra("dev_id", dev_id);
			startActivity(intent);
	}
}
