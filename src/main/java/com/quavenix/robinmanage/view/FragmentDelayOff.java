/*
 * Shows a delayed turn-off dial for one light, taking the device from its
 * FragmentActivityManageLight host. onCreateView copies the device object, id, type and online
 * state from the host, binds the dial and three preset buttons, and then calls changeUI. changeUI
 * reads the on/off and online state from AppUtils.databaseManager to decide whether the dial can
 * be used and which colours it shows. Starting the dial sends the delay to the device after a
 * token check; delayback parses the reply and posts a code to handler, and the deadline is saved
 * so that a later changeUI can resume a countdown. When the countdown completes, the stored state
 * is set to off and the host refreshes.
 */
package com.quavenix.robinmanage.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;
import com.quavenix.robinmanage.viewpart.CircleAlarm;
import com.quavenix.robinmanage.viewpart.CircleAlarmPart;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class FragmentDelayOff extends Fragment implements View.OnClickListener{
    private AppUtils appUtils;
	/**
	 * Message codes sent to handler by delayback and by the dial's start listener; each one
	 * selects a tip, a toast or a LAN refresh in handleMessage.
	 */
	private static final int TOKEN_ERRO = 0;
	private static final int NET_ERRO = 1;
	private static final int TOKEN_TIMEOUT = 2;
	private static final int DEVICE_OFFLINE = 3;
	private static final int NET_TIMEOUT = 4;
	private static final int DEVICE_ONT_EXIT = 5;
	private static final int SERVER_EXCEPTION =6;
	private RelativeLayout half_top_RelativeLayout;
	private FluorescentLamp fluorescentLamp;
	private FluorescentLampA fluorescentLampA;
	public LedA ledA;
	public LedAB ledAB;
	/**
	 * dev_id, type_id and online_state are copied from the host in initdata, while is_on is
	 * recomputed by changeUI and blocks the preset buttons when false.
	 */
	private  String dev_id;
	private  int type_id;
	private String online_state;
	private boolean is_on;
	
	private TextView name_tv;
	private CircleAlarm alarm;
	private CircleAlarmPart circleAlarmPart;
	private ImageView imageview1,imageview2,imageview3;
	private TextView online_tip;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With attachToRoot true, inflate returns the wrapper itself, so v is this RelativeLayout
		// holding the layout, and findViewById on it still reaches the inner views.
		RelativeLayout wrapper = new RelativeLayout(getActivity());
	    View v=inflater.inflate(R.layout.fragment_flalarm, wrapper, true);
	    // The Application is cast to AppUtils so that handler can call its instance methods
	    // tokenErroTip and tokenReGet.
	    appUtils=(AppUtils) getActivity().getApplication();
	    // initdata must run before initui: initui reads online_state, and the changeUI call at its
	    // end reads type_id and the device object this step sets.
	    initdata();
	    initui(v);
		return v;
	}
	
	/**
	 * Only the four listed types fill the fields; for any other host type_id they stay null, and
	 * initui then dereferences online_state.
	 */
	private void initdata(){
		if (((FragmentActivityManageLight) getActivity()).type_id == Device.TYPE_id_FluorescentLamp){
			fluorescentLamp = ((FragmentActivityManageLight) getActivity()).fluorescentLamp;
			dev_id  = fluorescentLamp.dev_id;
			online_state = fluorescentLamp.online_state;
			type_id = fluorescentLamp.type_id;
		}else if (((FragmentActivityManageLight) getActivity()).type_id == Device.TYPE_id_FluorescentLampA){
			fluorescentLampA = ((FragmentActivityManageLight) getActivity()).fluorescentLampA;
			dev_id  = fluorescentLampA.dev_id;
			online_state = fluorescentLampA.online_state;
			type_id = fluorescentLampA.type_id;
		}else if (((FragmentActivityManageLight) getActivity()).type_id == Device.TYPE_id_LedA){
			ledA = ((FragmentActivityManageLight) getActivity()).ledA;
			dev_id  = ledA.dev_id;
			online_state = ledA.online_state;
			type_id = ledA.type_id;
		}else if (((FragmentActivityManageLight) getActivity()).type_id == Device.TYPE_id_LedAB){
			ledAB = ((FragmentActivityManageLight) getActivity()).ledAB;
			dev_id  = ledAB.dev_id;
			online_state = ledAB.online_state;
			type_id = ledAB.type_id;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The name is read from the host on every resume rather than once, so the latest value is
		// shown each time the fragment comes back.
		name_tv.setText(((FragmentActivityManageLight) getActivity()).name);
	}
	
	@Override
	public void onClick(View v) {
		// The control time is stamped on every click, even when the light is off and the preset is
		// ignored.
		AppUtils.deviceCtlTime =  System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.imageview1:
			// is_on is false when the light is off or offline, as set by changeUI, so the presets
			// do nothing in either case.
			if(is_on){
				alarm.setAlarm(10);
			}
			
			break;
		case R.id.imageview2:
			if(is_on){
				alarm.setAlarm(20);
			}
			break;
		case R.id.imageview3:
			if(is_on){
				alarm.setAlarm(40);
			}
			break;
		}
	}
	/**
	 * Sets is_on from the device's stored on/off state, forces it to false when the database
	 * online state is not "1", and then locks or unlocks the dial and sets its colours.
	 */
	public void changeUI(){
		if (type_id == Device.TYPE_id_FluorescentLamp){
			if(!fluorescentLamp.getDeviceOnOff(AppUtils.databaseManager)){
				is_on = false;
			}else {
				is_on = true;
			}
		}else if (type_id == Device.TYPE_id_FluorescentLampA){
			if(!fluorescentLampA.getDeviceOnOff(AppUtils.databaseManager)){
				is_on = false;
			}else {
				is_on = true;
			}
		}else if (type_id == Device.TYPE_id_LedA){
			if(!ledA.getDeviceOnOff(AppUtils.databaseManager)){
				is_on = false;
			}else {
				is_on = true;
			}
		}else if (type_id == Device.TYPE_id_LedAB){
			if(!ledAB.getDeviceOnOff(AppUtils.databaseManager)){
				is_on = false;
			}else {
				is_on = true;
			}
		}
		
		// Online state is read again from the database, not from the online_state field, so a
		// change made after the fragment was created is picked up.
		if(AppUtils.databaseManager.getDeviceOnlineState(dev_id).equals("1")){
			online_tip.setTextColor(getActivity().getResources().getColor(R.color.main_bk_white));
			online_tip.setText(R.string.online);
		}else {
			online_tip.setTextColor(getActivity().getResources().getColor(R.color.font_color_gray));
			online_tip.setText(R.string.offline);
			is_on = false;
		}
		
		// Off branch: progress goes to 0, touch is disabled, and the closed colour is used for the
		// dial background, the pointer and the top half.
		if(!is_on){
			L.i(" fuck tison is_on = false");
			alarm.setProgress(0);
			is_on = false;
			alarm.setCanTouchflag(is_on);
			int mColorBackGroundColor = this.getActivity().getResources().getColor(R.color.main_control_tophalf_colse);
			alarm.setmColorBackGroundColor(mColorBackGroundColor);
			alarm.setmColorPointerColor(mColorBackGroundColor);
			half_top_RelativeLayout.setBackgroundColor(mColorBackGroundColor);
		}
		else {
			L.i(" fuck tison is_on = true");
			// resume the countdown if a delayed turn-off is still pending within the next minute
			String trunoff_time = AppUtils.databaseManager.getDevice_delayinfo(dev_id);
			// An empty string means no deadline has been saved; a non-numeric value would make
			// parseLong throw NumberFormatException.
			if(!trunoff_time.isEmpty()){
				long trunoff_time_long = Long.parseLong(trunoff_time);
				long curent_time = System.currentTimeMillis();
				// Only a deadline 1 to 59 whole seconds ahead is restored. For example, 45,500 ms
				// ahead gives 45 and sets progress to 45, while 500 ms ahead gives 0 and a
				// deadline 90 s ahead or already past is skipped.
				if(((trunoff_time_long - curent_time) / 1000) < 60&&((trunoff_time_long - curent_time) / 1000) > 0){
					alarm.setProgress((int) (trunoff_time_long - curent_time) / 1000);
				}
			}	
			is_on = true;
			alarm.setCanTouchflag(is_on);
			// On branch uses the open colour for the dial, the pointer and the top half.
			int mColorBackGroundColor = this.getActivity().getResources().getColor(R.color.main_control_tophalf);
			alarm.setmColorBackGroundColor(mColorBackGroundColor);
			alarm.setmColorPointerColor(mColorBackGroundColor);
			half_top_RelativeLayout.setBackgroundColor(this.getActivity().getResources().getColor(R.color.main_control_tophalf));
		}
	}
	/**
	 * Handles the delayed turn-off reply. Code "10000" is success, and any code not listed is
	 * reported as SERVER_EXCEPTION, as is a body that is not valid JSON or has no "code".
	 */
	HttpCallback delayback = new HttpCallback() {

        @Override
        public void excute(String t) {
        	L.i("xxx"+t);
            try {
                // strip a leading byte order mark
                if (t!= null ){
                    if(t.startsWith(
                        "\ufeff")){
                        t = t.substring(1);
                    }
                }
                JSONObject json = new JSONObject(t);
                L.i("xx","json.getString(code)="+json.getString("code"));
                if(json.getString("code").equals("10000")){
                	// success, nothing to do
                }else if(json.getString("code").equals("20005")){//token 失效
                	Message msgd = new Message();
                    msgd.what = TOKEN_ERRO;
                    handler.sendMessage(msgd);
                }else if(json.getString("code").equals("20006")){//账号已过期，请重新申请token
                	Message msgd = new Message();
                    msgd.what = TOKEN_TIMEOUT;
                    handler.sendMessage(msgd);
                }else if(json.getString("code").equals("20007")){//网关离线
                	Message msgd = new Message();
                    msgd.what = DEVICE_OFFLINE;
                    handler.sendMessage(msgd);
                }else if(json.getString("code").equals("12580")){//连接超时请重试!
                	Message msgd = new Message();
                    msgd.what = NET_TIMEOUT;
                    handler.sendMessage(msgd);
                }else if(json.getString("code").equals("20002")){//设备不存在
                	Message msgd = new Message();
                    msgd.what = DEVICE_ONT_EXIT;
                    handler.sendMessage(msgd);
                }else{//服务器异常
                	Message msgd = new Message();
                    msgd.what = SERVER_EXCEPTION;
                    handler.sendMessage(msgd);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msgd = new Message();
                msgd.what = SERVER_EXCEPTION;
                handler.sendMessage(msgd);
            }
        }
    };

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * the toasts and tips from the HTTP callback run there. A reply can arrive after the user has
	 * left and the fragment is detached; getActivity() is then null, and what needs it is skipped.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Token codes hand the activity to AppUtils for its tip or re-fetch, and are skipped
            // once the fragment is detached.
            case TOKEN_ERRO:
            	if(getActivity()!=null)
            		appUtils.tokenErroTip(getActivity());
                break;
                // NET_ERRO, DEVICE_OFFLINE and SERVER_EXCEPTION all refresh LAN info first;
                // SERVER_EXCEPTION shows nothing else.
                case NET_ERRO:
                	AppUtils.appUtils.upDateLanInfo();
                	if(getActivity()!=null)
                		Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT).show();
                    break;
                case TOKEN_TIMEOUT:
                	if(getActivity()!=null)
                		appUtils.tokenReGet(getActivity());
                	break;
                case DEVICE_OFFLINE:
                	AppUtils.appUtils.upDateLanInfo();
                	// When the shared offline helper exists, it is marked with wanOfflineFlag 1
                	// and decides what to show for this device; otherwise a plain toast is used.
                	if(AppUtils.offLineTip!=null&&dev_id!=null){
                		AppUtils.offLineTip.wanOfflineFlag = 1;
                		AppUtils.offLineTip.judgeOffline(dev_id, getActivity());
                	}else if(getActivity()!=null){
                		Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT).show();
					}
                	
                	break;
                case NET_TIMEOUT:
                	if(getActivity()!=null)
                		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_timeout_tip), Toast.LENGTH_SHORT).show();
                	break;
                case DEVICE_ONT_EXIT:
                	if(getActivity()!=null)
                		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.device_not_exit_tip), Toast.LENGTH_SHORT).show();
                	break;
                case SERVER_EXCEPTION:
                	AppUtils.appUtils.upDateLanInfo();
                	break;
            }
        };
    };
	private void initui(View v) {
		online_tip = (TextView) v.findViewById(R.id.online_tip);
		// The tip is first set from the value copied in initdata, and changeUI at the end of
		// initui sets it again from the database.
		if(online_state.equals("1")){
			online_tip.setTextColor(getActivity().getResources().getColor(R.color.main_bk_white));
			online_tip.setText(R.string.online);
		}else {
			online_tip.setTextColor(getActivity().getResources().getColor(R.color.font_color_gray));
			online_tip.setText(R.string.offline);
		}
		name_tv = (TextView)v.findViewById(R.id.name_tv);
		half_top_RelativeLayout = (RelativeLayout)v.findViewById(R.id.half_top_RelativeLayout);
		alarm = (CircleAlarm)v.findViewById(R.id.alarm);
		circleAlarmPart = (CircleAlarmPart)v.findViewById(R.id.circleAlarmPart);
		// The part view is attached to the dial so that the two are drawn together.
		alarm.addCircleAlarmPart(circleAlarmPart);
		
		imageview1 = (ImageView)v.findViewById(R.id.imageview1);
		imageview2 = (ImageView)v.findViewById(R.id.imageview2);
		imageview3 = (ImageView)v.findViewById(R.id.imageview3);
		imageview1.setOnClickListener(this);
		imageview2.setOnClickListener(this);
		imageview3.setOnClickListener(this);
		
		// When the countdown finishes, the light is recorded as off. FluorescentLamp and LedAB
		// store "00", and LedAB also resets its mode to "00"; FluorescentLampA and LedA store "0".
		// The host's dev_id is used here, and the host then redraws.
		alarm.setOnCompleteListener(new CircleAlarm.OnCompleteListener() {

			@Override
			public void complete() {
				if(getActivity()!=null){
					// Clearing is_on right away makes the preset buttons inert before the host
					// redraws.
					is_on = false;
					if(((FragmentActivityManageLight) getActivity()).type_id==Device.TYPE_id_FluorescentLamp){
						AppUtils.databaseManager.updateDevicestate(((FragmentActivityManageLight) getActivity()).dev_id, "00");
					}else if(((FragmentActivityManageLight) getActivity()).type_id==Device.TYPE_id_FluorescentLampA){
						AppUtils.databaseManager.updateDevicestate(((FragmentActivityManageLight) getActivity()).dev_id, "0");
					}else if(((FragmentActivityManageLight) getActivity()).type_id==Device.TYPE_id_LedA){
						AppUtils.databaseManager.updateDevicestate(((FragmentActivityManageLight) getActivity()).dev_id, "0");
					}else if(((FragmentActivityManageLight) getActivity()).type_id==Device.TYPE_id_LedAB){
						AppUtils.databaseManager.updateDevicestate(((FragmentActivityManageLight) getActivity()).dev_id, "00");
						AppUtils.databaseManager.updateDevicemode(((FragmentActivityManageLight) getActivity()).dev_id, "00");
					}
					((FragmentActivityManageLight) getActivity()).upDateUI();
				}
			}
		});
		
		alarm.setOnAlarmStartListener(new CircleAlarm.OnAlarmStartListener() {
			
			@Override
			public void alarmstart(final int value) {
				// With no network, only NET_ERRO is posted: no request is sent and no deadline is
				// saved.
				if(!NetCheck.isNetworkConnected(getActivity())){
					Message msgd = new Message();
	                msgd.what = NET_ERRO;
	                handler.sendMessage(msgd);
				}else{
					// Sets the control time to the end of the countdown. For example, a value of
					// 30 at time T gives T + 30000 ms, since value is in seconds and the clock is
					// in milliseconds.
					AppUtils.deviceCtlTime =  System.currentTimeMillis()+value*1000;
					if(((FragmentActivityManageLight) getActivity()).type_id ==Device.TYPE_id_FluorescentLamp ){
						// The request is sent inside the token-check callback, but the deadline is
						// saved right after judgeTokenFiveMinute returns, whether or not the
						// request has gone out or later succeeds.
						appUtils.judgeTokenFiveMinute(getActivity(), new TokenJudgeCallback() {
							
							@Override
							public void excute() {
								fluorescentLamp.setDelayOff(value,AppUtils.user_id, delayback);
							}
						});
						// The deadline is stored as decimal milliseconds; changeUI parses it back
						// to resume the dial.
						AppUtils.databaseManager.saveDevice_delayinfo(fluorescentLamp.dev_id, String.valueOf(System.currentTimeMillis()+value*1000));
					}else if(((FragmentActivityManageLight) getActivity()).type_id ==Device.TYPE_id_FluorescentLampA ){
						appUtils.judgeTokenFiveMinute(getActivity(), new TokenJudgeCallback() {
							
							@Override
							public void excute() {
								fluorescentLampA.setDelayOff(value,AppUtils.user_id, delayback);
							}
						});
						AppUtils.databaseManager.saveDevice_delayinfo(fluorescentLampA.dev_id, String.valueOf(System.currentTimeMillis()+value*1000));
					}else if(((FragmentActivityManageLight) getActivity()).type_id ==Device.TYPE_id_LedA ){
						appUtils.judgeTokenFiveMinute(getActivity(), new TokenJudgeCallback() {
							
							@Override
							public void excute() {
								ledA.setDelayOff(value,AppUtils.user_id, delayback);
							}
						});
						AppUtils.databaseManager.saveDevice_delayinfo(ledA.dev_id, String.valueOf(System.currentTimeMillis()+value*1000));
					}else if(((FragmentActivityManageLight) getActivity()).type_id ==Device.TYPE_id_LedAB ){
						appUtils.judgeTokenFiveMinute(getActivity(), new TokenJudgeCallback() {
							
							@Override
							public void excute() {
								ledAB.setDelayOff(value,AppUtils.user_id, delayback);
							}
						});
						AppUtils.databaseManager.saveDevice_delayinfo(ledAB.dev_id, String.valueOf(System.currentTimeMillis()+value*1000));
					}
					
				}
			}
		});
		// changeUI runs last because it uses alarm, half_top_RelativeLayout and online_tip, which
		// are bound above.
		changeUI();
	}
}
