/*
 * Shows a device settings page for a light as a six-row list: device id, name, photo, anti-theft
 * guard switch, clock and settings. initdata copies the device id, type and matching device object
 * from the host FragmentActivityManageLight, and updateUI rebuilds the rows into the list that
 * MyAdapter draws. Tapping a row starts another activity with that device in the extras. Flipping
 * the guard switch checks the token, then sends the request through the device object, and
 * guardModeback posts the result code to the Handler. The Handler stores the new guard state
 * locally, shows a message and asks the host activity to refresh.
 */
package com.quavenix.robinmanage.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;
import com.quavenix.robinmanage.viewpart.SlideSwitchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class FragmentLightSetting extends Fragment{
	//控件
	private ImageView backBtn;//返回按钮
	private RelativeLayout top_RelativeLayout;
	private TextView title;
	private ListView listView;
	//列表数据
	private List<ListData> dataList;
	/**
	 * Holds the same list object as dataList, so updateUI must change that list in place rather
	 * than replace it.
	 */
	private MyAdapter adapter;
	//变量
	
	public LedAB ledAB ;
	
	
	public FluorescentLampA fluorescentLampA;
	public LedA ledA;
	
	
	/**
	 * initdata fills only the one device field that matches type_id, and the others stay null;
	 * every click method and setGuard pick the same field by the same type test.
	 */
	private LedLamp ledLamp;
	private TapeLamp tapeLamp;
	private FluorescentLamp fluorescentLamp;
	private String dev_id;
	private String devicename;
	/**
	 * The Application object cast to AppUtils, set in onCreateView before any other method uses
	 * it.
	 */
	private AppUtils appUtils;
	private String ipString="";
	private int type_id;
	private boolean is_on =false;//指示当前服务开关的状态，决定固件的服务开关的开与关
	/**
	 * Message codes that guardModeback posts to the Handler; each case in handleMessage handles
	 * one of them.
	 */
	private static  final int WIFI_RESET_SUCCESS = 0;
	private static  final int WIFI_RESET_ERRO = 1;
	private static  final int DEL_DEVICE_SUCCESS = 2;
	private static  final int DEL_DEVICE_ERRO = 3;
	private static  final int TOKEN_ERRO = 4;
	private static  final int SET_GUARDMODE_SUCCESS = 5;
	private static  final int SET_GUARDMODE_ERRO = 6;
	private static  final int TOKEN_TIMEOUT = 7;
	private static  final int DEVICE_OFFLINE = 8;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With attachToRoot set to true, inflate returns rlLayout itself, so the view handed back
		// is this wrapper with the layout inside it.
		RelativeLayout rlLayout = new RelativeLayout(getActivity());
		View v = inflater.inflate(R.layout.fragment_lightsetting, rlLayout,true);
		appUtils = (AppUtils) getActivity().getApplication();
		// initdata must run first: initui ends by calling changeUI, and updateUI reads dev_id for
		// the name fallback and the guard lookup.
		initdata();
		initui(v);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume shows a name or guard state that an activity started from
		// this page has changed.
		updateUI();
	}
	
	/** 更新UI信息  */
	private void updateUI(){
		List<ListData> dataList_cp=new ArrayList<ListData>();
		
		ListData mdata0 = new ListData();
		mdata0.img_res = R.drawable.device_id;
		mdata0.title_tv = getActivity().getResources().getString(R.string.setting_id);
		// The device id is displayed as it is, with no formatting.
		mdata0.content_tv = ((FragmentActivityManageLight)getActivity()).dev_id;
		
		ListData mdata1 = new ListData();
		mdata1.img_res = R.drawable.device_name;
		mdata1.title_tv = getActivity().getResources().getString(R.string.setting_device_name);
		devicename = ((FragmentActivityManageLight)getActivity()).name;
		if(devicename==null || devicename.isEmpty())
		{
			// With no stored name, the label is the lighting_partner text plus dev_id from index
			// 14 on; a 20-character id gives its last 6 characters, a 14-character id gives an
			// empty suffix, and a shorter id throws StringIndexOutOfBoundsException.
			mdata1.content_tv = getActivity().getResources().getString(R.string.lighting_partner) + dev_id.substring(14);
		}
		else
			mdata1.content_tv = devicename;
		
		// The page title always matches the name row.
		title.setText(mdata1.content_tv);
		
		ListData mdata2 = new ListData();
		mdata2.img_res = R.drawable.device_icon;
		mdata2.title_tv = getActivity().getResources().getString(R.string.setting_photo);
		mdata2.content_tv = "";
		
		ListData mdata3 = new ListData();
		mdata3.img_res = R.drawable.device_guard;
		mdata3.title_tv = getActivity().getResources().getString(R.string.setting_thief);
		// Only a stored value of exactly "1" counts as on; null, empty or any other value shows
		// the switch off and leaves is_on false.
		String guard_state =AppUtils.databaseManager.getGuard_state(dev_id);
		String guard_stateonoff ="0";
		is_on = false;
		if(guard_state!=null && !guard_state.isEmpty())
		{
			if(guard_state.equals("1")){
				guard_stateonoff =guard_state;
				is_on = true;
			}
		}else{
			is_on = false;
		}
		// Only this row sets slideSwitchView, so it is the only row whose switch getView shows.
		mdata3.slideSwitchView = guard_stateonoff;
		ListData mdata4 = new ListData();
		mdata4.img_res = R.drawable.device_alarm;
		mdata4.title_tv = getActivity().getResources().getString(R.string.setting_clock);
		mdata4.content_tv = "";
		
		ListData mdata5 = new ListData();
		mdata5.img_res = R.drawable.device_config;
		mdata5.title_tv = getActivity().getResources().getString(R.string.setting);
		mdata5.content_tv = "";
		

		
		// The order of these adds fixes the row positions that the click switch in getView relies
		// on: 1 name, 2 photo, 3 guard, 4 clock, 5 settings, and 0 does nothing. Reordering the
		// rows means changing that switch as well.
		dataList_cp.add(mdata0);
		dataList_cp.add(mdata1);
		dataList_cp.add(mdata2);
		dataList_cp.add(mdata3);
		dataList_cp.add(mdata4);
		dataList_cp.add(mdata5);
		
		// The list is cleared and refilled in place because MyAdapter holds this same list object.
		dataList.clear();
		dataList.addAll(dataList_cp);
		adapter.notifyDataSetChanged();
	}
	/** 刷新UI */
	public void changeUI(){
		updateUI();
	}
	/** 初始化数据  */
	private void initdata(){
		// Casts the host activity, so this fragment only works inside FragmentActivityManageLight;
		// an unknown type_id leaves every device field null.
		type_id = ((FragmentActivityManageLight)getActivity()).type_id;
		dev_id = ((FragmentActivityManageLight)getActivity()).dev_id;
		
		if(type_id==Device.TYPE_id_FluorescentLamp){
			fluorescentLamp = ((FragmentActivityManageLight)getActivity()).fluorescentLamp;
			devicename = fluorescentLamp.name;
		}
		else if(type_id==Device.TYPE_id_TapeLamp){
			tapeLamp = ((FragmentActivityManageLight)getActivity()).tapeLamp;
			devicename = tapeLamp.name;
		}
		else if(type_id==Device.TYPE_id_LedLamp){
			ledLamp = ((FragmentActivityManageLight)getActivity()).ledLamp;
			devicename = ledLamp.name;
		}else if(type_id==Device.TYPE_id_FluorescentLampA){
			fluorescentLampA = ((FragmentActivityManageLight)getActivity()).fluorescentLampA;
			devicename = fluorescentLampA.name;
		}else if(type_id==Device.TYPE_id_LedA){
			ledA = ((FragmentActivityManageLight)getActivity()).ledA;
			devicename = ledA.name;
		}else if(type_id==Device.TYPE_id_LedAB){
			ledAB = ((FragmentActivityManageLight)getActivity()).ledAB;
			devicename = ledAB.name;
		}
	}
	
	/** 初始化ui */
	private void initui(View v) {
		backBtn = (ImageView)v.findViewById(R.id.backBtn);
		// Returns to the host's page 1 instead of finishing the activity.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				((FragmentActivityManageLight)getActivity()).moveFragment(1);
			}
		});
		
		top_RelativeLayout =(RelativeLayout)v.findViewById(R.id.top_RelativeLayout);
		
		title = (TextView)v.findViewById(R.id.title);
		
		listView = (ListView)v.findViewById(R.id.listview);
		
		dataList = new ArrayList<ListData>();
		
		adapter = new MyAdapter(getActivity(), dataList);
		listView.setAdapter(adapter);
		
		// The list is still empty here; changeUI right after fills it and notifies again.
		adapter.notifyDataSetChanged();	
		
		changeUI();
	}
	
	/** 修改防盗模式的http请求回调 */
	HttpCallback guardModeback = new HttpCallback(){
		@Override
		public void excute(String result) {
			// Runs when the guard request finishes; it only posts a message, and the Handler does
			// all UI and database work on the thread that created the fragment.
			L.i("xxx"+result);
			String temp;
			try {
				// A response that starts with the byte-order mark U+FEFF would make JSONObject
				// fail, so that one character is removed first.
				if(null !=result && result.startsWith("\ufeff"))
				{
				   temp =result.substring(1);
				}
				else
					temp = result;
				JSONObject jsobj= new JSONObject(temp);
			
				// Maps the server's code field to a message: 10000 success, 20005 token error,
				// 20006 token timeout, 20007 device offline, and any other code is a general
				// failure.
				if(jsobj.getString("code").equals("10000"))//返回码为10000  表示修改防盗模式成功
				{
					Message msg = new Message(); 
					msg.what = SET_GUARDMODE_SUCCESS;
					handler.sendMessage(msg);
				}
				else
				{
					if(jsobj.getString("code").equals("20005"))//token过期
					{
						Message msg = new Message(); 
						msg.what = TOKEN_ERRO;
						handler.sendMessage(msg);
					}
					else if(jsobj.getString("code").equals("20006")) //token超时
					{
						Message msg = new Message(); 
						msg.what = TOKEN_TIMEOUT;
						handler.sendMessage(msg);
					}
					else if(jsobj.getString("code").equals("20007")) //设备不在线
					{
						Message msg = new Message(); 
						msg.what = DEVICE_OFFLINE;
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message(); 
						msg.what = SET_GUARDMODE_ERRO;
						handler.sendMessage(msg);
					}
				}	
			} catch (Exception e) {
				// A response that will not parse, or that has no code field, ends here and is
				// reported the same way as a failed setting.
				e.printStackTrace();
				Message msg = new Message();
				msg.what = SET_GUARDMODE_ERRO;
				handler.sendMessage(msg);
			}
			
		}		
	};
	/** 修改防盗模式 */
	private void setGuard(int guard_moudle){
		// 1 turns the guard on and 0 turns it off. Only four device types are handled; for
		// TapeLamp, LedLamp or an unknown type nothing is sent, so guardModeback never runs and no
		// message follows.
		if(type_id==Device.TYPE_id_FluorescentLamp){
			fluorescentLamp.setGuard(guard_moudle,AppUtils.user_id,guardModeback);
		}else if(type_id==Device.TYPE_id_FluorescentLampA){
			fluorescentLampA.setGuard(guard_moudle,AppUtils.user_id,guardModeback);
		}else if(type_id==Device.TYPE_id_LedA){
			ledA.setGuard(guard_moudle,AppUtils.user_id,guardModeback);
		}else if(type_id==Device.TYPE_id_LedAB){
			ledAB.setGuard(guard_moudle,AppUtils.user_id,guardModeback);
		}
	}
	/** 点击时钟  */
	private void clickClock(){
		// Each of these click methods puts the one device object that matches type_id under the
		// key "Device"; if no type matches, the started activity gets an empty bundle.
		Intent intent = new Intent(getActivity(),ActivityClock.class);
		Bundle bundle = new Bundle();
		if(type_id==Device.TYPE_id_FluorescentLamp){
			bundle.putSerializable("Device" , fluorescentLamp);
		}else if(type_id==Device.TYPE_id_TapeLamp){
			bundle.putSerializable("Device" , tapeLamp);
		}
		else if(type_id==Device.TYPE_id_LedLamp)
		{
			bundle.putSerializable("Device" , ledLamp);
		}
		else if(type_id==Device.TYPE_id_FluorescentLampA)
		{
			bundle.putSerializable("Device" , fluorescentLampA);
		}
		else if(type_id==Device.TYPE_id_LedA)
		{
			bundle.putSerializable("Device" , ledA);
		}
		else if(type_id==Device.TYPE_id_LedAB)
		{
			bundle.putSerializable("Device" , ledAB);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/** 判断是否有网络返回 */
	private boolean checkNet(){
		boolean result = true;
		// Shows a short toast and returns false when NetCheck reports no connection; otherwise it
		// returns true with no message.
		if (!NetCheck.isNetworkConnected(getActivity())) { 
			 Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT).show();
			 result=false;
		}
		return result;
	}
	/** 点击修改照片  */
	private void clickModifyPhoto(){
		// Opens the photo screen for the current device.
		Intent intent = new Intent(getActivity(),ActivityModifyPhoto.class);
		Bundle bundle = new Bundle();
		if(type_id==Device.TYPE_id_FluorescentLamp){
			bundle.putSerializable("Device" , fluorescentLamp);
		}else if(type_id==Device.TYPE_id_TapeLamp){
			bundle.putSerializable("Device" , tapeLamp);
		}
		else if(type_id==Device.TYPE_id_LedLamp)
		{
			bundle.putSerializable("Device" , ledLamp);
		}
		else if(type_id==Device.TYPE_id_FluorescentLampA)
		{
			bundle.putSerializable("Device" , fluorescentLampA);
		}
		else if(type_id==Device.TYPE_id_LedA)
		{
			bundle.putSerializable("Device" , ledA);
		}
		else if(type_id==Device.TYPE_id_LedAB)
		{
			bundle.putSerializable("Device" , ledAB);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/** 点击防盗模式  */
	private void clickGuardmode(){
		// Opens the guard screen; the switch on the row itself is handled apart from this tap, in
		// getView.
		Intent intent = new Intent(getActivity(),ActivityGuard.class);
		Bundle bundle = new Bundle();
		if(type_id==Device.TYPE_id_FluorescentLamp){
			bundle.putSerializable("Device" , fluorescentLamp);
		}else if(type_id==Device.TYPE_id_TapeLamp){
			bundle.putSerializable("Device" , tapeLamp);
		}
		else if(type_id==Device.TYPE_id_LedLamp)
		{
			bundle.putSerializable("Device" , ledLamp);
		}
		else if(type_id==Device.TYPE_id_FluorescentLampA)
		{
			bundle.putSerializable("Device" , fluorescentLampA);
		}
		else if(type_id==Device.TYPE_id_LedA)
		{
			bundle.putSerializable("Device" , ledA);
		}
		else if(type_id==Device.TYPE_id_LedAB)
		{
			bundle.putSerializable("Device" , ledAB);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/** 点击修改设备昵称  */
	private void clickDevicename(){
		// Opens the rename screen; the new name shows on return because onResume calls updateUI.
		Intent intent = new Intent(getActivity(),ActivityModifyDevicename.class);
		Bundle bundle = new Bundle();
		if(type_id==Device.TYPE_id_FluorescentLamp){
			bundle.putSerializable("Device" , fluorescentLamp);
		}else if(type_id==Device.TYPE_id_TapeLamp){
			bundle.putSerializable("Device" , tapeLamp);
		}
		else if(type_id==Device.TYPE_id_LedLamp)
		{
			bundle.putSerializable("Device" , ledLamp);
		}
		else if(type_id==Device.TYPE_id_FluorescentLampA)
		{
			bundle.putSerializable("Device" , fluorescentLampA);
		}
		else if(type_id==Device.TYPE_id_LedA)
		{
			bundle.putSerializable("Device" , ledA);
		}
		else if(type_id==Device.TYPE_id_LedAB)
		{
			bundle.putSerializable("Device" , ledAB);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/** 点击固件升级  */
	private void clickFwupdate(){
		// Unlike the other click methods, this passes only the id string from the host, under the
		// key "dev_id".
		Intent intent = new Intent(getActivity(),ActivityFwUpdate.class);
		intent.putExtra("dev_id", ((FragmentActivityManageLight)getActivity()).dev_id);
		startActivity(intent);
	}
	/** 点击设置  */
	private void clickSetting(){
		// Opens the device settings screen for the current device.
		Intent intent = new Intent(getActivity(),ActivityLightSetting.class);
		Bundle bundle = new Bundle();
		if(type_id==Device.TYPE_id_FluorescentLamp){
			bundle.putSerializable("Device" , fluorescentLamp);
		}else if(type_id==Device.TYPE_id_TapeLamp){
			bundle.putSerializable("Device" , tapeLamp);
		}
		else if(type_id==Device.TYPE_id_LedLamp)
		{
			bundle.putSerializable("Device" , ledLamp);
		}
		else if(type_id==Device.TYPE_id_FluorescentLampA)
		{
			bundle.putSerializable("Device" , fluorescentLampA);
		}
		else if(type_id==Device.TYPE_id_LedA)
		{
			bundle.putSerializable("Device" , ledA);
		}
		else if(type_id==Device.TYPE_id_LedAB)
		{
			bundle.putSerializable("Device" , ledAB);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/** 数据接收类 */
	public final  class ListData {
		/**
		 * Drawable resource id drawn as the row's icon background.
		 */
		public int img_res;
		public String title_tv;
		public String content_tv;
		/**
		 * Guard state for the row switch: null hides the switch, "0" shows it off and "1" shows it
		 * on.
		 */
		public String slideSwitchView;
	}
	/** 适配器  */
	public class MyAdapter extends BaseAdapter{  
	       /**
	        * Draws the ListData rows and sends row taps and switch changes back to the fragment's
	        * methods.
	        */
	       private LayoutInflater mInflater;  
	       private List<ListData> data;  
	         
	       public MyAdapter(Context context,List<ListData> data){  
	           this.mInflater = LayoutInflater.from(context);  
	           this.data = data;  
	        }  
	       /**
	        * Returns the position number, not the ListData, so callers get an Integer from this
	        * method.
	        */
	       public Object getItem(int position) {  
	            return position;  
	        }  
	       public long getItemId(int position) {  
	            return position;  
	       }  
	         
	       public int getCount() {  
	           return data.size();  
	       }  
	         
	       public View getView(final int position, View convertView, ViewGroup parent) {  
	           ViewHolder holder=null;  
	              
	           // Row views are reused: a new row is inflated and its child views cached in a
	           // ViewHolder tag, and a reused row takes its holder back from the tag.
	           if (convertView == null) {  
	               holder = new ViewHolder();    
	               convertView = mInflater.inflate(R.layout.fragment_lightsetting_item, null);
	               holder.img = (ImageView)convertView.findViewById(R.id.img);
	               holder.title_tv = (TextView)convertView.findViewById(R.id.title_tv);
	               holder.content_tv = (TextView)convertView.findViewById(R.id.content_tv);
	               holder.slideSwitchView =(SlideSwitchView)convertView.findViewById(R.id.switch_on_off);
	               convertView.setTag(holder);
	           }else {   
	               holder = (ViewHolder)convertView.getTag();  
	           }
	              
	           ListData listData = data.get(position);
	              
	           holder.img.setBackgroundResource(listData.img_res);
	           holder.title_tv.setText(listData.title_tv);
	           holder.content_tv.setText(listData.content_tv);
	           // Each branch sets visibility, so a reused view that once showed the guard switch
	           // hides it again for rows whose value is null.
	           if(listData.slideSwitchView==null)
	           {
	        	   holder.slideSwitchView.setVisibility(View.GONE); 
	           }
	           else if(listData.slideSwitchView.equals("0"))
	           {
	        	   holder.slideSwitchView.setVisibility(View.VISIBLE); 
	        	   holder.slideSwitchView.setChecked(false);
	           }  
	           else if(listData.slideSwitchView.equals("1"))
	           {
	        	   holder.slideSwitchView.setVisibility(View.VISIBLE); 
	               holder.slideSwitchView.setChecked(true);
	           }
	           // A new listener is set on each bind, replacing the one left on a reused view. Both
	           // directions first go through judgeTokenFiveMinute, and setGuard runs only from its
	           // callback.
	           holder.slideSwitchView.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {

	               @Override  
	               public void onSwitchChange(SlideSwitchView switchView,                 
	                       boolean isChecked) {  
	                   if (isChecked) { 
	                	   appUtils.judgeTokenFiveMinute(getActivity(), new TokenJudgeCallback() {
								@Override
								public void excute() {
									setGuard(1);	
									// After a guard change is sent, resets the count of the host's
									// refreshDeviceServeData when one exists.
									if(((FragmentActivityManageLight)getActivity()).refreshDeviceServeData !=null)
		                				   ((FragmentActivityManageLight)getActivity()).refreshDeviceServeData.reSetCount(); 
								}
						    });
	                	   
	                   }else { 
	                	   appUtils.judgeTokenFiveMinute(getActivity(), new TokenJudgeCallback() {
								@Override
								public void excute() {
									setGuard(0);
									if(((FragmentActivityManageLight)getActivity()).refreshDeviceServeData !=null)
		                				   ((FragmentActivityManageLight)getActivity()).refreshDeviceServeData.reSetCount();  
								}
						    });	                	   
	                   }  
	               }  
	           }); 
	           // position is captured when the row is bound, and the switch runs the row's click
	           // method; position 0 (the id row) has no case and does nothing.
	           convertView.setOnClickListener(new View.OnClickListener() {								
					@Override
					public void onClick(View v) {
						switch(position){
						case 1:
							clickDevicename();
							break;
						case 2:
							clickModifyPhoto();
							break;
						case 3:
							clickGuardmode();
							break;
						case 4:
							clickClock();
							break;
						case 5:
							clickSetting();
							break;
						}
					}
			   });
	           
	           return convertView;  
	       }  
	}  
	/**
	 * Caches a row's child views so a reused row does not search with findViewById again.
	 */
	public final class ViewHolder{  
	       public ImageView img;  
	       public TextView title_tv;
	       public TextView content_tv;
	       public SlideSwitchView slideSwitchView;
	 }  
	  
    /**
     * Created with no Looper argument, so it runs on the thread that built the fragment;
     * guardModeback posts here so that toasts, database writes and UI refreshes happen on that
     * thread.
     */
    private Handler handler = new Handler()
    {
  		public void handleMessage(android.os.Message msg)
  		{
  			switch (msg.what) {
			case TOKEN_ERRO:
				// getActivity() is null once the fragment is detached, so steps that need an
				// activity are skipped then.
				if(getActivity()!=null)
					appUtils.tokenErroTip(getActivity());
				break;
			case SET_GUARDMODE_SUCCESS:
				// The stored state is flipped from is_on, the value read the last time updateUI
				// ran, not from the value that was sent. on becomes "0" with the close tip, off
				// becomes "1" with the open tip.
				if(is_on)
				{
				   // Writes the guard state to the local database only after the server confirms
				   // the change.
				   AppUtils.databaseManager.updateGuard_state(dev_id, "0");//固件处发送成功，在本地也存储相应的参数。 
				   Toast.makeText(AppUtils.appUtils,AppUtils.appUtils.getResources().getString(R.string.guard_close_tip), Toast.LENGTH_SHORT).show();
				}
				else
				{
				   Toast.makeText(AppUtils.appUtils,AppUtils.appUtils.getResources().getString(R.string.guard_open_tip), Toast.LENGTH_SHORT).show();
				   AppUtils.databaseManager.updateGuard_state(dev_id, "1");
				}
				if(getActivity()!=null)
				{
				((FragmentActivityManageLight)getActivity()).upDateUI();
				}
				break;
			case SET_GUARDMODE_ERRO:
				// The failure toast uses the application context so it can still show after the
				// fragment is detached; the refresh afterwards redraws the switch from the stored
				// state.
				Toast.makeText(AppUtils.appUtils, AppUtils.appUtils.getResources().getString(R.string.setting_erro_check_net), Toast.LENGTH_SHORT).show();
				if(getActivity()!=null)
				{
				((FragmentActivityManageLight)getActivity()).upDateUI();
				}
				break;
			case TOKEN_TIMEOUT:
				if(getActivity()!=null)
					appUtils.tokenReGet(getActivity());
				break;
			case DEVICE_OFFLINE:
				// Refreshes LAN info first, then sets wanOfflineFlag to 1 and lets offLineTip
				// decide how to report the device. Without an offLineTip or dev_id, it shows a
				// plain offline toast instead.
				AppUtils.appUtils.upDateLanInfo();
				if(AppUtils.offLineTip !=null && dev_id !=null)
				{
				    AppUtils.offLineTip.wanOfflineFlag =1;
				    AppUtils.offLineTip.judgeOffline(dev_id, getActivity());
				}
				else
				{
				    Toast.makeText(AppUtils.appUtils,R.string.device_offline_tip, Toast.LENGTH_SHORT).show();	
				}
				if(getActivity()!=null)
				{
				((FragmentActivityManageLight)getActivity()).upDateUI();
				}
				break;
			}
			super.handleMessage(msg);
  		};
    };
}
