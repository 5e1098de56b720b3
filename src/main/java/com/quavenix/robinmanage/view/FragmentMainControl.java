/*
 * Shows the main control screen for one light and sends its power and mode commands. On creation
 * it copies the type id, device id and matching lamp model from the hosting
 * FragmentActivityManageLight, binds the views, hides the buttons each type has no handler for,
 * and slides the mode buttons outward. Each tap checks the network and the stored online flag,
 * then runs the lamp's command inside appUtils.judgeTokenFiveMinute. Server replies reach
 * flcontrolback, which turns the result code into a Message for handler. changeUI redraws the
 * icons, power colours and brightness ring from the local database, and onResume refreshes the
 * lamp model before calling it.
 */
package com.quavenix.robinmanage.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.DeviceClock;
import com.quavenix.robinmanage.model.DevicePhotoAlbum;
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
import com.quavenix.robinmanage.viewpart.CircleRunView;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

//主控fragment
public class FragmentMainControl extends Fragment implements View.OnClickListener {
	/**
	 * Copied from the host activity in initdata and compared against the Device.TYPE_id_*
	 * constants in every branch below. TapeLamp and LedLamp branches only pick up the model and
	 * online state; they never send a command or feed data into changeUI.
	 */
	public int type_id; // 当前灯的类型
	private RelativeLayout squareLayout, half_top_RelativeLayout,
			mode_up_RelativeLayout, mode_down_RelativeLayout,mode_left_RelativeLayout,mode_right_RelativeLayout;
	private TextView mode_tip, online_tip_tv,name_tv;
	private ImageView mode_up_img, mode_down_img, mode_left_img,
			mode_right_img, light_state_img, light_touch_img, setting_img,
			guard_img, clock_img;
	private CircleRunView circleRunView;
	/**
	 * dev_id is the key for every database lookup here. online_state is taken from the model on
	 * setup and resume but is only read by initui; later online checks query the database
	 * directly.
	 */
	public String dev_id, online_state; // 当前灯的设备id和在线状态
	private RelativeLayout setting_RelativeLayout;//设置按钮布局
	private AppUtils appUtils; //全局的一些函数，token通知，和认证等
	/**
	 * Only the model field that matches type_id is assigned; the others stay null, so every use
	 * sits behind a type_id check.
	 */
	public FluorescentLamp fluorescentLamp; //类型为0的荧光灯
	public TapeLamp tapeLamp; //类型为1的灯
	public LedLamp ledLamp;
	public FluorescentLampA fluorescentLampA; //类型为4的荧光灯
	public LedA ledA;//类型为5的调光调色温的灯
	public LedAB ledAB;//类型为6的调光极灯
	/**
	 * Set just before a power-button command so changeUI shows a full 0% or 100% ring instead of
	 * animating to the stored brightness; changeUI clears it on every call.
	 */
	private boolean is_main_control = false;//用于判断是否是在调用主控开关，补偿百分比显示

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated into a fresh RelativeLayout with attachToRoot true, so the
		// returned view is that wrapper, with the layout inside it.
		RelativeLayout wrapper = new RelativeLayout(getActivity());
		View v = inflater.inflate(R.layout.fragment_maincontrol, wrapper, true);
		// The application object is cast to AppUtils; its instance methods handle token checks and
		// token error prompts.
		appUtils = (AppUtils) getActivity().getApplication();
		// initdata has to run before initui, because initui reads type_id and online_state to
		// choose visibilities and the online label.
		initdata();
		initui(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host activity may have changed the name, model or online state while this page was
		// not shown, so they are read again on each resume.
		name_tv.setText(((FragmentActivityManageLight) getActivity()).name); // 灯的名称
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			fluorescentLamp = ((FragmentActivityManageLight) getActivity()).fluorescentLamp;
			fluorescentLamp.initData(AppUtils.databaseManager);
			online_state = fluorescentLamp.online_state;
		} else if (type_id == Device.TYPE_id_TapeLamp) {
			tapeLamp = ((FragmentActivityManageLight) getActivity()).tapeLamp;
			online_state = tapeLamp.online_state;
		}
		else if(type_id==Device.TYPE_id_LedLamp){
			ledLamp = ((FragmentActivityManageLight) getActivity()).ledLamp;
			online_state = ledLamp.online_state;
		}
		else if (type_id == Device.TYPE_id_FluorescentLampA) {
			fluorescentLampA = ((FragmentActivityManageLight) getActivity()).fluorescentLampA;
			fluorescentLampA.initData(AppUtils.databaseManager);
			online_state = fluorescentLampA.online_state;
		} else if (type_id == Device.TYPE_id_LedA) {
			ledA = ((FragmentActivityManageLight) getActivity()).ledA;
			ledA.initData(AppUtils.databaseManager);
			online_state = ledA.online_state;
		} else if (type_id == Device.TYPE_id_LedAB) {
			ledAB = ((FragmentActivityManageLight) getActivity()).ledAB;
			ledAB.initData(AppUtils.databaseManager);
			online_state = ledAB.online_state;
		}

		// changeUI reads the model fields assigned just above, so it must come after them.
		changeUI(); // 每次再次选中界面要刷新界面
	}

	/**
	 * Pulls the lamp type, the model object of that type and the device id from the host activity.
	 * initData on the model is called with the shared database manager before its online_state is
	 * read; TapeLamp and LedLamp skip that call.
	 */
	private void initdata() {
		type_id = ((FragmentActivityManageLight) getActivity()).type_id;
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			fluorescentLamp = ((FragmentActivityManageLight) getActivity()).fluorescentLamp;
			fluorescentLamp.initData(AppUtils.databaseManager);
			online_state = fluorescentLamp.online_state;
		} else if (type_id == Device.TYPE_id_TapeLamp) {
			tapeLamp = ((FragmentActivityManageLight) getActivity()).tapeLamp;
			online_state = tapeLamp.online_state;
		}
		else if(type_id==Device.TYPE_id_LedLamp){
			ledLamp = ((FragmentActivityManageLight) getActivity()).ledLamp;
			online_state = ledLamp.online_state;
		}
		else if (type_id == Device.TYPE_id_FluorescentLampA) {
			fluorescentLampA = ((FragmentActivityManageLight) getActivity()).fluorescentLampA;
			fluorescentLampA.initData(AppUtils.databaseManager);
			online_state = fluorescentLampA.online_state;
		} else if (type_id == Device.TYPE_id_LedA) {
			ledA = ((FragmentActivityManageLight) getActivity()).ledA;
			ledA.initData(AppUtils.databaseManager);
			online_state = ledA.online_state;
		} else if (type_id == Device.TYPE_id_LedAB) {
			ledAB = ((FragmentActivityManageLight) getActivity()).ledAB;
			ledAB.initData(AppUtils.databaseManager);
			online_state = ledAB.online_state;
		}
		dev_id = ((FragmentActivityManageLight) getActivity()).dev_id;
	}

    //点击事件
	@Override
	public void onClick(View v) {
		// Stamped on every tap, including the settings button and taps later rejected for no
		// network or an offline device.
		AppUtils.deviceCtlTime = System.currentTimeMillis(); //控制时间变量，全局的
		switch (v.getId()) {
		case R.id.setting_img:
			((FragmentActivityManageLight) getActivity()).moveFragment(2); //跳转到修改灯的设置界面控制fragment
			break;
		case R.id.mode_up_RelativeLayout:
			// Each command button runs the same two checks before sending: network connectivity
			// first, then the device's online flag in the local database.
			if (!NetCheck.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Only the exact string "1" counts as online. In any other case the user gets a toast,
			// upDateLanInfo is called to refresh local network info, and no command is sent.
			if(!AppUtils.databaseManager.getDeviceOnlinestate(dev_id).equals("1")){
				Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT)
				.show();
				AppUtils.appUtils.upDateLanInfo();
				return;
			}
			switch_mode_up();//调用切换模式方法
			break;
		case R.id.mode_down_RelativeLayout:
			if (!NetCheck.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if(!AppUtils.databaseManager.getDeviceOnlinestate(dev_id).equals("1")){
				Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT)
				.show();
				AppUtils.appUtils.upDateLanInfo();
				return;
			}
			switch_mode_down();
			break;
		case R.id.mode_left_RelativeLayout:
			if (!NetCheck.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if(!AppUtils.databaseManager.getDeviceOnlinestate(dev_id).equals("1")){
				Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT)
				.show();
				AppUtils.appUtils.upDateLanInfo();
				return;
			}
			switch_mode_left();
			break;
		case R.id.mode_right_RelativeLayout:
			if (!NetCheck.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if(!AppUtils.databaseManager.getDeviceOnlinestate(dev_id).equals("1")){
				Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT)
				.show();
				AppUtils.appUtils.upDateLanInfo();
				return;
			}
			switch_mode_right();
			break;
		case R.id.squareLayout:
			if (!NetCheck.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), R.string.pleasecheacknet, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if(!AppUtils.databaseManager.getDeviceOnlinestate(dev_id).equals("1")){
				Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT)
				.show();
				AppUtils.appUtils.upDateLanInfo();
				return;
			}
			// Marks this redraw as coming from the power button so the brightness ring jumps to 0%
			// or 100%.
			is_main_control = true; //主控开关开光调用
			switch_onoff();
			break;
		default:
			break;
		}
	}
	
	private void switch_mode_up() {
	    // Only LedA and LedAB have an up action. The fluorescent types are ignored here, and
	    // TapeLamp and LedLamp match no branch, so the tap does nothing.
	    if(type_id == Device.TYPE_id_FluorescentLamp || type_id == Device.TYPE_id_FluorescentLampA){
	    	//这两种没有上一个、下一个模式的按钮
	    }
		else if (type_id == Device.TYPE_id_LedA) {
			// The command runs only inside the token callback. The lamp model sends it with the
			// user id, and its reply goes to flcontrolback.
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledA.switch_mode_up(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									// After a command, the host's periodic device-state refresh
									// count is reset, and the host is asked to redraw at once from
									// the database.
									resetGetDeviceState(); // 刷新网络请求设备状态时间
									updateAllUI(); //强制更新
								}
							});

		} else if (type_id == Device.TYPE_id_LedAB) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {

						@Override
						public void excute() {
							ledAB.switch_mode_up(AppUtils.databaseManager,
									AppUtils.user_id, flcontrolback);
							resetGetDeviceState();
							updateAllUI();
						}
					});
		}

	}

	/**
	 * Mirrors switch_mode_up: only LedA and LedAB send a down command.
	 */
	private void switch_mode_down() {
		if(type_id == Device.TYPE_id_FluorescentLamp || type_id == Device.TYPE_id_FluorescentLampA){
			// do nothing;
		} else if (type_id == Device.TYPE_id_LedA) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledA.switch_mode_down(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									resetGetDeviceState();
									updateAllUI();
								}
							});

		} else if (type_id == Device.TYPE_id_LedAB) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledAB.switch_mode_down(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									resetGetDeviceState();
									updateAllUI();
								}
							});

		}
	}

	/**
	 * The left and right actions exist only for FluorescentLamp and LedAB, matching the buttons
	 * initui leaves visible for those types.
	 */
	private void switch_mode_left() {
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									fluorescentLamp.switch_mode_left(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									resetGetDeviceState();
									updateAllUI();
								}
							});
		} else if (type_id == Device.TYPE_id_FluorescentLampA) {
			// do nothing
		} else if (type_id == Device.TYPE_id_LedA) {
			// do nothing
		} else if (type_id == Device.TYPE_id_LedAB) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledAB.switch_mode_left(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									resetGetDeviceState();
									updateAllUI();
								}
							});

		}
	}

	private void switch_mode_right() {
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									fluorescentLamp.switch_mode_right(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									resetGetDeviceState();
									updateAllUI();
								}
							});
		} else if (type_id == Device.TYPE_id_FluorescentLampA) {
			// do nothing
		} else if (type_id == Device.TYPE_id_LedA) {
			// do nothing
		} else if (type_id == Device.TYPE_id_LedAB) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledAB.switch_mode_right(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									resetGetDeviceState();
									updateAllUI();
								}
							});
		}
	}

	/**
	 * The host's refresher may not be created yet, so a null refresher is skipped without error.
	 */
	private void resetGetDeviceState() {
		if (((FragmentActivityManageLight) getActivity()).refreshDeviceServeData != null) {
			((FragmentActivityManageLight) getActivity()).refreshDeviceServeData
					.reSetCount();//刷新设备设置的间隔
		}
	}

	/**
	 * Power toggles are sent for the four types that have a command; TapeLamp and LedLamp do
	 * nothing. Here the redraw request runs before the refresh reset, unlike the mode handlers.
	 */
	private void switch_onoff() {
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									fluorescentLamp.switch_on_off(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									updateAllUI();
									resetGetDeviceState();
								}
							});
		} else if (type_id == Device.TYPE_id_TapeLamp) {
			// do nothing
		} else if (type_id == Device.TYPE_id_LedLamp) {
			// do nothing
		} else if (type_id == Device.TYPE_id_FluorescentLampA) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									fluorescentLampA.switch_on_off(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									updateAllUI();
									resetGetDeviceState();
								}
							});
		} else if (type_id == Device.TYPE_id_LedA) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledA.switch_on_off(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									updateAllUI();
									resetGetDeviceState();
								}
							});
		} else if (type_id == Device.TYPE_id_LedAB) {
			appUtils.judgeTokenFiveMinute(getActivity(),
					new TokenJudgeCallback() {// token超过5分钟没更新，或者token过期了，会回调execute函数
								@Override
								public void excute() {
									ledAB.switch_on_off(
											AppUtils.databaseManager,
											AppUtils.user_id, flcontrolback);
									updateAllUI();
									resetGetDeviceState();
								}
							});
		}
	}

	/**
	 * Hands the redraw to the host activity, so any page it refreshes reads the state that the
	 * lamp command just wrote.
	 */
	private void updateAllUI() {
		((FragmentActivityManageLight) getActivity()).upDateUI();
	}

	//回调，根据返回码发送对应的消息
	HttpCallback flcontrolback = new HttpCallback() {

		@Override
		public void excute(String arg) {
			// The raw reply is logged before parsing.
			L.i("xxx" + arg);
			String json_string = null;
			try {
				// A leading U+FEFF byte-order mark would make JSONObject reject the text, so it is
				// stripped first. A null arg skips this and fails in the JSONObject constructor
				// instead.
				if (arg != null && arg.startsWith("\ufeff"))// bom文件头
				{
					json_string = arg.substring(1);
				} else {
					json_string = arg;
				}
				JSONObject json = new JSONObject(json_string);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// "10000" sends nothing, and every code not listed falls through to
				// SERVER_EXCEPTION. A body that fails to parse or has no "code" throws, and the
				// catch below sends SERVER_EXCEPTION too.
				if (json.getString("code").equals("10000")) {

				} else if (json.getString("code").equals("20005")) {// 鉴权错误
					Message message = new Message();
					message.what = TOKEN_ERRO;
					handler.sendMessage(message);
				} else if (json.getString("code").equals("20006")) {// TOKEN超时
					Message message = new Message();
					message.what = TOKEN_TIMEOUT;
					handler.sendMessage(message);
				} else if (json.getString("code").equals("20007")) {
					Message message = new Message();
					message.what = DEVICE_OFFLINE;
					handler.sendMessage(message);
				}
				else if (json.getString("code").equals("12580")) {
					Message message = new Message();
					message.what = NET_TIMEOUT;
					handler.sendMessage(message);
				}
				else if (json.getString("code").equals("20002")) {
					Message message = new Message();
					message.what = DEVICE_NOT_EXIT;
					handler.sendMessage(message);
				}
				else {

					Message message = new Message();
					message.what = SERVER_EXCEPTION;
					handler.sendMessage(message);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = SERVER_EXCEPTION;
				handler.sendMessage(message);
			}

		}
	};

	/**
	 * Values for Message.what, used only between flcontrolback and handler.
	 */
	private static final int TOKEN_ERRO = 0;
	private static final int TOKEN_TIMEOUT = 1;
	private static final int DEVICE_OFFLINE = 2;
	private static final int NET_TIMEOUT = 3;
	private static final int DEVICE_NOT_EXIT = 4;
	private static final int SERVER_EXCEPTION = 5;
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that creates the
	 * fragment. The reply callback posts here so that toasts and prompts run on that thread rather
	 * than on the callback's thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A reply can arrive after the user has left and the fragment is detached; getActivity()
			// is then null, and what needs it is skipped.
			switch (msg.what) {
			case TOKEN_ERRO:
				if (getActivity() != null)
					appUtils.tokenErroTip(getActivity());
				break;
			case TOKEN_TIMEOUT:
				if (getActivity() != null)
					appUtils.tokenReGet(getActivity());
				break;
			case DEVICE_OFFLINE:
				// When the shared offline helper exists and a device id is set, the WAN offline
				// flag is raised and that helper decides what to show. Only without it does a
				// plain toast appear.
				if(AppUtils.offLineTip!=null&&dev_id!=null)
				{
					AppUtils.offLineTip.wanOfflineFlag = 1;
					AppUtils.offLineTip.judgeOffline(dev_id, getActivity());
				}
				else if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.device_offline_tip, Toast.LENGTH_SHORT).show();
				}
				break;
			// A server error shows nothing to the user; it only triggers a refresh of local
			// network info.
			case SERVER_EXCEPTION:
				AppUtils.appUtils.upDateLanInfo();
				break;
			case NET_TIMEOUT:
				AppUtils.appUtils.upDateLanInfo();
				if (getActivity() != null)
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_timeout_tip), Toast.LENGTH_SHORT).show();
				break;
			case DEVICE_NOT_EXIT:
				if (getActivity() != null)
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.device_not_exit_tip), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
    //根据本地数据库中的数据更新界面显示
	public void changeUI() {

		// The guard icon is shown only when the stored guard state is exactly "1"; null, empty or
		// any other value hides it.
		String guard_state = AppUtils.databaseManager.getGuard_state(dev_id); // 获取当前设备安防功能状态
		boolean is_guard = false; // 是否开启了电子防蚊功能
		if (guard_state == null || guard_state.isEmpty()) {
			is_guard = false;
		} else {
			if (guard_state.equals("1")) {
				is_guard = true;// 开启了电子防蚊功能

			} else {
				is_guard = false; // 没有开启
			}
		}

		if (is_guard == true) {
			guard_img.setVisibility(View.VISIBLE);  //显示出电子防蚊图标
		} else {
			guard_img.setVisibility(View.GONE);
		}
		
		DeviceClock deviceClock = AppUtils.databaseManager.getDeviceClock(
				AppUtils.user_id, dev_id);
		boolean is_work_on_time_off = false;
		boolean is_work_on_time_on = false;
		String off_week = deviceClock.turnOffClock.week;
		String on_week = deviceClock.turnOnClock.week;

		// A week string that is null, empty or "00000000" counts as no schedule. The clock icon
		// shows if either the on or the off schedule has any other value, for example off
		// "00000000" and on "01000000" shows it.
		if (off_week == null || off_week.isEmpty()
				|| off_week.equals("00000000")) {
			is_work_on_time_off = false;
		} else {
			is_work_on_time_off = true;
		}
		if (on_week == null || on_week.isEmpty()
				|| on_week.equals("00000000")) {
			is_work_on_time_on = false;
		} else {
			is_work_on_time_on = true;
		}

		if (is_work_on_time_off == false && is_work_on_time_on == false) {
			clock_img.setVisibility(View.GONE);
		} else {
			clock_img.setVisibility(View.VISIBLE);
		}

		// The defaults apply to TapeLamp and LedLamp, whose branches below are empty: the lamp
		// shows as off with an empty mode text, and photo entry 0 is used.
		boolean is_on = false;
		String mode_tip_string = "";
		int brightness_value = 0;
		int photo_id = 0;
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			if (fluorescentLamp.getDeviceOnOff(AppUtils.databaseManager) == false) {
				is_on = false;
			} else {
				is_on = true;
			}
			mode_tip_string = fluorescentLamp
					.getModeName(AppUtils.databaseManager);
			photo_id = fluorescentLamp.photo_id;

		} else if (type_id == Device.TYPE_id_TapeLamp) {

		}
		else if (type_id == Device.TYPE_id_LedLamp) {
			
		}
		else if (type_id == Device.TYPE_id_FluorescentLampA) {
			if (fluorescentLampA.getDeviceOnOff(AppUtils.databaseManager) == false) {
				is_on = false;
			} else {
				is_on = true;
			}
			mode_tip_string = fluorescentLampA
					.getModename(AppUtils.databaseManager);
			photo_id = fluorescentLampA.photo_id;
		} else if (type_id == Device.TYPE_id_LedA) {
			if (ledA.getDeviceOnOff(AppUtils.databaseManager) == false) {
				is_on = false;
			} else {
				is_on = true;
			}
			mode_tip_string = ledA.getModename(AppUtils.databaseManager);
			brightness_value = ledA
					.getLightbrightness(AppUtils.databaseManager);
			photo_id = ledA.photo_id;
		} else if (type_id == Device.TYPE_id_LedAB) {
			if (ledAB.getDeviceOnOff(AppUtils.databaseManager) == false) {
				is_on = false;
			} else {
				is_on = true;
			}
			mode_tip_string = ledAB.getModename(AppUtils.databaseManager);
			// LedA and LedAB read brightness through differently named model methods; the
			// fluorescent types leave brightness at 0, and it is never used for them.
			brightness_value = ledAB.getBrightness(AppUtils.databaseManager);
			photo_id = ledAB.photo_id;

		}

		// The ring is drawn only for the two LED types, which are the only types where initui
		// makes it visible.
		if (type_id == Device.TYPE_id_LedA || type_id == Device.TYPE_id_LedAB) {
			if (brightness_value == 0) {
				if(is_main_control ==true)
				{
					circleRunView.setProgress(0, "0%");
				}
				else {
					circleRunView.setRunProgress(0);
				}
				
			} else {
				if(is_main_control==true)
				{
					circleRunView.setProgress(360, "100%");
				}
				else {
					// Brightness is scaled by 36 into ring degrees: 5 gives 180, half the ring,
					// and 10 gives 360, the same full value the power-button path sets directly.
					int progress = brightness_value * 36;
					circleRunView.setRunProgress(progress);
				}
				
			}
		}
		// Clearing the flag here means only the first redraw after a power tap uses the fixed 0%
		// or 100% display; every later call animates to the stored brightness.
		is_main_control=false; //重置用于显示百分比的布尔变量
		mode_tip.setText(mode_tip_string);
		// The online label is re-read from the database, not from online_state. An offline device
		// is always drawn as off, and its mode text is replaced with a fixed string, whatever the
		// model reports.
		if(AppUtils.databaseManager.getDeviceOnlineState(dev_id).equals("1"))
		{
			online_tip_tv.setText(R.string.online);
			online_tip_tv.setTextColor(getActivity().getResources().getColor(R.color.main_bk_white));
		}
		else
		{
			online_tip_tv.setText(R.string.offline);
			online_tip_tv.setTextColor(getActivity().getResources().getColor(R.color.font_color_gray));
			is_on = false;
			mode_tip.setText("熄灭");
		}
		// One on/off decision picks the drawables for all four mode buttons, the power icon, the
		// lamp picture, and the shared colour of the top half and the ring fill.
		if (is_on == true) {
			mode_left_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_left_on));
			mode_right_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_right_on));
			mode_down_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_down_on));
			mode_up_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_up_on));
			light_touch_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.power_on));
			// photo_id indexes the shared DevicePhotoAlbum list; each entry holds a large
			// on-picture and a large off-picture.
			light_state_img.setBackgroundResource(DevicePhotoAlbum.devicePhotos
					.get(photo_id).deviceOnDrawable_big);
			half_top_RelativeLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.main_control_tophalf));
			circleRunView.setFillColor(getActivity().getResources().getColor(R.color.main_control_tophalf));

		} else if (is_on == false) {
			mode_left_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_left_off));
			mode_right_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_right_off));
			mode_down_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_down_off));
			mode_up_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.mode_up_off));
			light_touch_img.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(R.drawable.power_off));
			light_state_img.setBackgroundResource(DevicePhotoAlbum.devicePhotos
					.get(photo_id).deviceOffDrawable_big);
			half_top_RelativeLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.main_control_tophalf_colse));
			circleRunView.setFillColor(getActivity().getResources().getColor(R.color.main_control_tophalf_colse));


		}

	}

	/**
	 * Binds every view, attaches this fragment as click listener for the five command views and
	 * the settings image, sets the initial online label, and picks per-type visibilities before
	 * starting the slide-out animation.
	 */
	private void initui(View v) {
		clock_img = (ImageView) v.findViewById(R.id.clock_img); // 定时图片
		setting_img = (ImageView) v.findViewById(R.id.setting_img); // 设置按钮
		guard_img = (ImageView) v.findViewById(R.id.guard_img); // 防蚊图片

		mode_down_img = (ImageView) v.findViewById(R.id.mode_down_img);
		mode_up_img = (ImageView) v.findViewById(R.id.mode_up_img);
		circleRunView = (CircleRunView) v.findViewById(R.id.circleRunView);
		mode_up_RelativeLayout = (RelativeLayout) v
				.findViewById(R.id.mode_up_RelativeLayout);
		mode_down_RelativeLayout = (RelativeLayout) v
				.findViewById(R.id.mode_down_RelativeLayout);

		mode_left_img = (ImageView) v.findViewById(R.id.mode_left_img);
		mode_right_img = (ImageView) v.findViewById(R.id.mode_right_img);
		light_state_img = (ImageView) v.findViewById(R.id.light_state_img);
		half_top_RelativeLayout = (RelativeLayout) v
				.findViewById(R.id.half_top_RelativeLayout);
		
		mode_left_RelativeLayout = (RelativeLayout) v.findViewById(R.id.mode_left_RelativeLayout);
		mode_left_RelativeLayout.setOnClickListener(this);
		mode_right_RelativeLayout = (RelativeLayout) v.findViewById(R.id.mode_right_RelativeLayout);
		mode_right_RelativeLayout.setOnClickListener(this);
		name_tv = (TextView) v.findViewById(R.id.name_tv);
		// The name is read from the host activity here once; onResume sets it again on later
		// visits.
		String name = ((FragmentActivityManageLight) getActivity()).name; //灯的名称
		name_tv.setText(name);
		mode_tip = (TextView) v.findViewById(R.id.mode_tip);
		online_tip_tv = (TextView) v.findViewById(R.id.online_tip_tv);
		squareLayout = (RelativeLayout) v.findViewById(R.id.squareLayout);
		squareLayout.setOnClickListener(this);
		mode_up_RelativeLayout.setOnClickListener(this);
		mode_down_RelativeLayout.setOnClickListener(this);
		setting_img.setOnClickListener(this);

		light_touch_img = (ImageView) v.findViewById(R.id.light_touch_img);
		
		// Uses online_state as set by initdata, so that must have run already; a null value would
		// throw here.
		if (online_state.equals("1")) { // 在线
			online_tip_tv.setText(R.string.online);
			online_tip_tv.setTextColor(getActivity().getResources().getColor(R.color.main_bk_white));
		} else { // 不在线
			online_tip_tv.setText(R.string.offline);
			online_tip_tv.setTextColor(getActivity().getResources().getColor(R.color.font_color_gray));
		}

		// Visibility matches the handlers: FluorescentLamp keeps left/right, FluorescentLampA
		// keeps no mode buttons, LedA keeps up/down, and LedAB keeps all four. The ring replaces
		// the lamp picture for the LED types.
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			circleRunView.setVisibility(View.GONE);
			light_state_img.setVisibility(View.VISIBLE);
			mode_up_RelativeLayout.setVisibility(View.GONE);
			mode_down_RelativeLayout.setVisibility(View.GONE);
		} else if (type_id == Device.TYPE_id_FluorescentLampA) {
			circleRunView.setVisibility(View.GONE);
			light_state_img.setVisibility(View.VISIBLE);
			mode_up_RelativeLayout.setVisibility(View.GONE);
			mode_down_RelativeLayout.setVisibility(View.GONE);
			mode_left_RelativeLayout.setVisibility(View.GONE);
			mode_right_RelativeLayout.setVisibility(View.GONE);
		} else if (type_id == Device.TYPE_id_LedA) {
			circleRunView.setVisibility(View.VISIBLE);
			light_state_img.setVisibility(View.GONE);
			mode_left_RelativeLayout.setVisibility(View.GONE);
			mode_right_RelativeLayout.setVisibility(View.GONE);
		} else if (type_id == Device.TYPE_id_LedAB) {
			circleRunView.setVisibility(View.VISIBLE);
			light_state_img.setVisibility(View.GONE);
		}
		
		// Runs after visibilities are set, but it animates all four buttons anyway, so the hidden
		// ones move while out of sight.
		modeButtonRun();
	}
    
	
	//模式按钮从中间向上下左右四个方向移动出来的动画
	private void modeButtonRun() {
		// Screen size comes from the default display in pixels, and the distances are computed
		// with integer division.
		WindowManager wm = getActivity().getWindowManager();
		
		//灯的裁剪图片，高度90像素
		int light_touch_img_radis = 90;
		// 长度，高度
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// Each button moves half of the free space past the fixed 90-pixel image size, plus that
		// size. For a 1080x1920 screen: vertical (384 - 90) / 2 + 90 = 237, horizontal (540 - 90)
		// / 2 + 90 = 315.
		int move_dist_y = (height * 2 / 10 - light_touch_img_radis) / 2 + light_touch_img_radis;
		int move_dist_x =  (width/2 - light_touch_img_radis)/2+light_touch_img_radis;
		
		// Translation is relative to each button's laid-out spot, so up and left take negative
		// distances and down and right positive ones, each over 1500 ms at constant speed.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(mode_up_RelativeLayout, "translationY", -move_dist_y);
		AnimatorSet animSet1 = new AnimatorSet(); // 动画集合
		animSet1.setInterpolator(new LinearInterpolator());// 设置其为线性变化
		animSet1.play(anim1);
		animSet1.setDuration(1500);// 设置时间

		ObjectAnimator anim2 = ObjectAnimator.ofFloat(mode_down_RelativeLayout, "translationY", move_dist_y);
		AnimatorSet animSet2 = new AnimatorSet(); // 动画集合
		animSet2.setInterpolator(new LinearInterpolator());// 设置其为线性变化
		animSet2.play(anim2);
		animSet2.setDuration(1500);// 设置时间

		ObjectAnimator anim3 = ObjectAnimator.ofFloat(mode_left_RelativeLayout, "translationX", -move_dist_x);
		AnimatorSet animSet3 = new AnimatorSet(); // 动画集合
		animSet3.setInterpolator(new LinearInterpolator());// 设置其为线性变化
		animSet3.play(anim3);
		animSet3.setDuration(1500);// 设置时间

		ObjectAnimator anim4 = ObjectAnimator.ofFloat(mode_right_RelativeLayout, "translationX", move_dist_x);
		AnimatorSet animSet4 = new AnimatorSet(); // 动画集合
		animSet4.setInterpolator(new LinearInterpolator());// 设置其为线性变化
		animSet4.play(anim4);
		animSet4.setDuration(1500);// 设置时间

		// The four sets start back to back, so the buttons move outward together.
		animSet1.start();
		animSet2.start();
		animSet3.start();
		animSet4.start();

	}

	

}
