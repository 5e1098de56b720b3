/*
 * Screen for one light device. It reads a Device from the launching intent, builds the matching
 * lamp model, and shows a three-page pager. While resumed it asks RefreshDeviceServeData to poll
 * the server, and getDevicesback handles each reply. The reply is parsed into the database, a LAN
 * ping is started for offline devices known on the LAN, and then UPDATE_UI is posted to handler,
 * which refreshes the fragments. Two broadcast receivers are live only between onResume and
 * onPause and forward notices to the same handler. The shared is_getdevicestate flag stops UI
 * refreshes while paused.
 */
package com.quavenix.robinmanage.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.quavenix.iceberg.L;
import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.DeviceClock;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.model.LedLamp;
import com.quavenix.robinmanage.model.ParseIoState;
import com.quavenix.robinmanage.model.RefreshDeviceServeData;
import com.quavenix.robinmanage.model.TapeLamp;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;
import com.quavenix.robinmanage.viewpart.RobinFragmetAdapter;
import com.quavenix.robinmanage.viewpart.RobinViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class FragmentActivityManageLight extends FragmentActivity {
	private AppUtils appUtils;
	private DatabaseManager databaseManager;
	public String dev_id;
	public int type_id;
	public String name;
	public String onlineState;
	/**
	 * initdata fills at most one of these model fields, the one whose type matches type_id; the
	 * others stay null.
	 */
	public FluorescentLamp fluorescentLamp;
	public FluorescentLampA fluorescentLampA;
	public LedLamp ledLamp;
	public TapeLamp tapeLamp;
	public LedA ledA;
	public LedAB ledAB;

	private FragmentMainControl fragmentMainControl;
	private FragmentLightSetting fragmentLightSetting;
	private FragmentDelayOff fragmentDelayOff;
	private ArrayList<Fragment> mFragmentList;
	private RobinViewPager mPager = null;

	private RobinFragmetAdapter rfa;

	/**
	 * Set in getDevicesback when an offline device gets a LAN ping; the final UI refresh is then
	 * delayed by 1500 ms.
	 */
	private boolean isDeviceGetStateFromLan = false;

	/**
	 * Message codes for handler: a full UI refresh, a per-device online notice, a restart of
	 * polling after relogin, and a token-error prompt.
	 */
	private final int UPDATE_UI = 0;
	private final int UPDATE_ONE_DEVICE = 1;
	private final int RELOGIN_NOTICE = 2;
	private final int RE_LOGIN = 3;
	public RefreshDeviceServeData refreshDeviceServeData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity_managelight);
		appUtils = (AppUtils) getApplication();
		appUtils.addActivity(this);
		databaseManager = AppUtils.databaseManager;
		appUtils.fragmentActivityManageLight = this;
		// initdata must run before initui, because initui reads type_id to decide which pages to
		// add.
		initdata();
		initui();
		// Created after initdata so that dev_id is already known.
		refreshDeviceServeData = new RefreshDeviceServeData();
		refreshDeviceServeData.dev_id = this.dev_id;
		refreshDeviceServeData.getDataDelayFirst = true;
	}

	@Override
	protected void onStart() {
		// On the first start after the app went to the background, LAN info is refreshed before
		// the foreground flag is set again.
		if (!AppUtils.isForeground) {
			L.i(" ### upDateLanInfo ");
			AppUtils.appUtils.upDateLanInfo();
		}
		AppUtils.isForeground = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared only when the whole app has left the foreground, not just this
		// screen.
		if (!AppUtils.appUtils.isAppOnForeground())
			AppUtils.isForeground = false;
	}

	@Override
	protected void onDestroy() {
		appUtils.removeActivity(this);
		super.onDestroy();
	}

	private void initdata() {
		Intent intent = this.getIntent();
		// The launching intent must carry a Serializable "Device" extra; without it this line
		// throws and the activity fails to start.
		Device device = (Device) intent.getExtras().getSerializable("Device");
		this.type_id = device.type_id;
		this.dev_id = device.dev_id;
		this.onlineState = device.online_state;
		this.name = device.name;
		// Each supported type copies the same device fields into its own model and then loads
		// stored data from the database. Any other type_id builds no model.
		if (device.type_id == Device.TYPE_id_FluorescentLamp) {
			fluorescentLamp = new FluorescentLamp();
			fluorescentLamp.squid = AppUtils.squid;
			fluorescentLamp.topic = device.dev_id;
			fluorescentLamp.dev_id = device.dev_id;
			fluorescentLamp.dev_state = device.dev_state;
			fluorescentLamp.type_id = Device.TYPE_id_FluorescentLamp;
			fluorescentLamp.online_state = device.online_state;
			fluorescentLamp.name = device.name;
			fluorescentLamp.initData(databaseManager);
		} else if (device.type_id == Device.TYPE_id_FluorescentLampA) {
			fluorescentLampA = new FluorescentLampA();
			fluorescentLampA.squid = AppUtils.squid;
			fluorescentLampA.topic = device.dev_id;
			fluorescentLampA.dev_id = device.dev_id;
			fluorescentLampA.dev_state = device.dev_state;
			fluorescentLampA.type_id = Device.TYPE_id_FluorescentLampA;
			fluorescentLampA.online_state = device.online_state;
			fluorescentLampA.name = device.name;
			fluorescentLampA.initData(databaseManager);
		} else if (device.type_id == Device.TYPE_id_LedA) {
			ledA = new LedA();
			ledA.squid = AppUtils.squid;
			ledA.topic = device.dev_id;
			ledA.dev_id = device.dev_id;
			ledA.dev_state = device.dev_state;
			ledA.type_id = Device.TYPE_id_LedA;
			ledA.online_state = device.online_state;
			ledA.name = device.name;
			ledA.initData(databaseManager);
		} else if (device.type_id == Device.TYPE_id_LedAB) {
			ledAB = new LedAB();
			ledAB.squid = AppUtils.squid;
			ledAB.topic = device.dev_id;
			ledAB.dev_id = device.dev_id;
			ledAB.dev_state = device.dev_state;
			ledAB.type_id = Device.TYPE_id_LedAB;
			ledAB.online_state = device.online_state;
			ledAB.name = device.name;
			ledAB.initData(databaseManager);
		}
	}

	public void moveFragment(int value) {
		// Page indexes follow the order set in initui: 0 is delay-off, 1 is main control, 2 is
		// light setting.
		mPager.setCurrentItem(value);
	}

	public void upDateUI() {
		fragmentMainControl.changeUI();
		// The delay-off fragment is refreshed only for the same four types for which initui adds
		// it as a page.
		if ((type_id == Device.TYPE_id_FluorescentLamp) || (type_id == Device.TYPE_id_FluorescentLampA) || (type_id == Device.TYPE_id_LedA)
				|| (type_id == Device.TYPE_id_LedAB)) {
			fragmentDelayOff.changeUI();
		}
		fragmentLightSetting.changeUI();
	}

	@Override
	protected void onResume() {
		String name = databaseManager.getDevicename(dev_id);
		// With no stored name, a default is built from a string resource plus dev_id from index 14
		// on; a 16-character id adds its last two characters. An id shorter than 14 characters
		// throws here.
		if ((name == null) || (name.isEmpty())) {
			name = getResources().getString(R.string.lighting_partner)
					+ dev_id.substring(14);
			this.name = name;
		} else {
			this.name = name;
		}
		// The resolved name is copied into whichever model matches type_id, so the fragments see
		// the renamed device.
		if (type_id == Device.TYPE_id_FluorescentLamp) {
			fluorescentLamp.name = name;
		} else if (type_id == Device.TYPE_id_TapeLamp) {
			tapeLamp.name = name;
		} else if (type_id == Device.TYPE_id_LedLamp) {
			ledLamp.name = name;
		} else if (type_id == Device.TYPE_id_FluorescentLampA) {
			fluorescentLampA.name = name;
		} else if (type_id == Device.TYPE_id_LedA) {
			ledA.name = name;
		} else if (type_id == Device.TYPE_id_LedAB) {
			ledAB.name = name;
		}
		super.onResume();
		// The flag is set before polling starts, so the first reply is allowed to post a UI
		// refresh.
		this.is_getdevicestate = true;
		updataDevices();
		// These registrations pair with the unregisterReceiver calls in onPause. Unregistering a
		// receiver that is not registered throws IllegalArgumentException, so the two must stay
		// balanced.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("DEVICE_ONLINE_NOTICE");
		this.registerReceiver(mBroadcastReceiver, myIntentFilter);
		IntentFilter reloginIntentFilter = new IntentFilter();
		reloginIntentFilter.addAction("RELOGIN_NOTICE");
		this.registerReceiver(reloginBroadcastReceiver, reloginIntentFilter);
	}

	@Override
	protected void onPause() {
		// The flag is cleared first, so replies still in flight stop posting UI refreshes and
		// relogin prompts.
		this.is_getdevicestate = false;
		if (refreshDeviceServeData != null) {
			refreshDeviceServeData.stopRun();
		}
		this.unregisterReceiver(mBroadcastReceiver);
		this.unregisterReceiver(reloginBroadcastReceiver);
		super.onPause();
	}

	private long getDevice_time = 0;
	private long controlDevice_time = 0;
	/**
	 * Shared between the main thread and background threads that read it in their loops.
	 */
	private Boolean is_getdevicestate = true;

	private void updataDevices() {
		// Timestamp of the latest state request.
		getDevice_time = System.currentTimeMillis();
		if (refreshDeviceServeData == null) {
			refreshDeviceServeData = new RefreshDeviceServeData();
		}
		refreshDeviceServeData.startRun(this, getDevicesback);
	}

	private Mrunnable mrunnable;

	/**
	 * A polling loop. It sleeps 1 s, stamps the request time, issues getDevices from the callback
	 * given to judgeTokenFiveMinute, then sleeps 3 s, so each cycle takes about 4 s. It exits once
	 * is_getdevicestate is false at the loop check, or on interruption, and then clears mrunnable.
	 */
	private class Mrunnable implements Runnable {

		@Override
		public void run() {
			try {
				while (is_getdevicestate) {
					Thread.sleep(1000);
					getDevice_time = System.currentTimeMillis();
					appUtils.judgeTokenFiveMinute(FragmentActivityManageLight.this, new TokenJudgeCallback() {
						@Override
						public void excute() {
							AppUtils.squid.getDevices("" + AppUtils.user_id,
									AppUtils.token, getDevicesback);
						}
					});
					Thread.sleep(3000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mrunnable = null;
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * created the activity. That puts upDateUI on the main thread even when messages come from
	 * background threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UI:
				// A refresh that arrives while paused is dropped.
				if (is_getdevicestate) {
					upDateUI();
				}
				break;
			case UPDATE_ONE_DEVICE:
				String state;
				Intent mIntent = (Intent) msg.obj;
				state = mIntent.getStringExtra("DeviceState");
				String dev_id = mIntent.getStringExtra("DeviceId");
				// Only a notice for this screen's device triggers a refresh. A notice without a
				// "DeviceId" extra would throw here.
				if (dev_id.equals(FragmentActivityManageLight.this.dev_id)) {
					upDateUI();
				}
				break;
			case RELOGIN_NOTICE:
				// After a relogin notice, polling is restarted so it uses the new session.
				if (refreshDeviceServeData != null) {
					refreshDeviceServeData.reStart();
				}
				break;

			case RE_LOGIN:
				appUtils.tokenErroTip(FragmentActivityManageLight.this);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers do not touch the UI directly; they hand the intent to handler as
			// message.obj.
			if (intent.getAction().equals("DEVICE_ONLINE_NOTICE")) {
				Message message = new Message();
				message.what = UPDATE_ONE_DEVICE;
				message.obj = intent;
				handler.sendMessage(message);
			}
		}
	};

	private BroadcastReceiver reloginBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RELOGIN_NOTICE")) {
				Message message = new Message();
				message.what = RELOGIN_NOTICE;
				handler.sendMessage(message);
			}
		}
	};

	private void initui() {
		mPager = (RobinViewPager) findViewById(R.id.viewpager);
		mFragmentList = new ArrayList<Fragment>();
		if (fragmentMainControl == null) {
			fragmentMainControl = new FragmentMainControl();
		}
		if (fragmentLightSetting == null) {
			fragmentLightSetting = new FragmentLightSetting();
		}
		if (fragmentDelayOff == null) {
			fragmentDelayOff = new FragmentDelayOff();
		}
		// Pages are added only for the four supported lamp types; any other type leaves the
		// adapter empty.
		if ((type_id == Device.TYPE_id_FluorescentLamp) || (type_id == Device.TYPE_id_FluorescentLampA) || (type_id == Device.TYPE_id_LedA)
				|| (type_id == Device.TYPE_id_LedAB)) {
			mFragmentList.add(fragmentDelayOff);
			mFragmentList.add(fragmentMainControl);
			mFragmentList.add(fragmentLightSetting);
		}
		rfa = new RobinFragmetAdapter(getSupportFragmentManager(), mFragmentList);
		mPager.setAdapter(rfa);
		// Opens on the main-control page, with delay-off to its left and settings to its right.
		mPager.setCurrentItem(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, and nothing else is done.
		return true;
	}

	/**
	 * Reply handler for device-list requests. It may run off the main thread, which is why UI work
	 * goes through handler.
	 */
	HttpCallback getDevicesback = new HttpCallback() {
		@Override
		public void excute(String result) {
			// strip a leading byte-order mark
			if ((result != null) && (result.startsWith("\uFEFF"))) {
				result = result.substring(1);
			}
			// Reset for each reply, so a delay from an earlier LAN ping does not carry over.
			isDeviceGetStateFromLan = false;
			try {
				JSONObject json;
				json = new JSONObject(result);
				// Code "10000" carries the device list in "result"; code "20005" leads to the
				// RE_LOGIN prompt while active. Any other code only posts the UI refresh.
				if (json.getString("code").equals("10000")) {
					JSONArray jArray = json.getJSONArray("result");
					for (int i = 0; i < jArray.length(); ++i) {
						JSONObject jsonObject = jArray.getJSONObject(i);
						String dev_idString = jsonObject.getString("dev_id");
						// Only the entry for this screen's dev_id is processed.
						if (!dev_idString.equals(dev_id))
							continue;
						String dev_name = "";
						String fw_ver = "0";
						String hw_ver = jsonObject.getString("hw_ver");
						String online_state = jsonObject
								.getString("dev_state");
						// ignore server state fetched too soon after a local control command
						if ((refreshDeviceServeData.getDevice_time - AppUtils.deviceCtlTime) < 2500) {
							return;
						}
						String io_state = jsonObject.getString("io_state");
						String guard_state = "0";
						// Three cases. If parsing fails, io_state becomes "0". With no schedule,
						// io1 and io2 are joined, skipping whichever is null. Otherwise both are
						// joined, for example "1" and "0" give "10", and guard state, firmware and
						// both clocks are taken and the clocks saved.
						ParseIoState.DeviceState deviceState = ParseIoState.parse(io_state);
						if (deviceState == null) {
							io_state = "0";
						} else if (deviceState.on_week == null) {
							if (deviceState.io1 != null) {
								io_state = deviceState.io1;
							}
							if (deviceState.io2 != null) {
								io_state += deviceState.io2;
							}
						} else {
							io_state = deviceState.io1 + deviceState.io2;
							guard_state = deviceState.guardState + "";
							fw_ver = deviceState.fw_ver + "";
							DeviceClock deviceClock = new DeviceClock();
							deviceClock.turnOnClock.dev_id = dev_id;
							deviceClock.turnOnClock.user_id = AppUtils.user_id;
							deviceClock.turnOnClock.time_hour = deviceState.on_time_hour;
							deviceClock.turnOnClock.time_minute = deviceState.on_time_minute;
							deviceClock.turnOnClock.week = deviceState.on_week;
							deviceClock.turnOffClock.dev_id = dev_id;
							deviceClock.turnOffClock.user_id = AppUtils.user_id;
							deviceClock.turnOffClock.time_hour = deviceState.off_time_hour;
							deviceClock.turnOffClock.time_minute = deviceState.off_time_minute;
							deviceClock.turnOffClock.week = deviceState.off_week;
							databaseManager.saveDeviceClock(AppUtils.user_id,
									dev_id, deviceClock);
						}
						String dev_mac = "";
						String dev_ip = "";
						String dev_mode = "";
						// An online report clears the device's offline LAN mark and saves the full
						// row.
						if (online_state.equals("1")) {
							AppUtils.appUtils.reSetDeviceoffLanmap(dev_id);
							databaseManager.saveDevice(AppUtils.user_id,
									dev_id, dev_name, fw_ver, hw_ver, io_state,
									dev_mac, dev_ip, online_state, dev_mode,
									guard_state);
						} else {
							L.i(" fuck quill Device offline  ");
							// For an offline device known on the LAN, a TCP ping decides the
							// state. With no reply, judgeDeviceoffLanmap picks "0" or "1". With a
							// reply, the mark is reset and the device is stored as online.
							if (AppUtils.databaseManager.judgeDeviceIsLan(
									AppUtils.user_id, dev_id)) {
								L.i(" fuck quill Device offline  In Lan ");
								isDeviceGetStateFromLan = true;
								String ipString = AppUtils.databaseManager
										.getDeviceLanIp(dev_id);
								AppUtils.squid.tcpPing(ipString, new HttpCallback() {
									@Override
									public void excute(String buffer) {
										if (buffer == null) {
											if (AppUtils.appUtils
													.judgeDeviceoffLanmap(dev_id)) {
												databaseManager
														.updateDeviceOnlineState(
																dev_id, "0");
											} else {
												databaseManager
														.updateDeviceOnlineState(
																dev_id, "1");
											}
										} else {
											AppUtils.appUtils
													.reSetDeviceoffLanmap(dev_id);
											databaseManager
													.updateDeviceOnlineState(
															dev_id, "1");
										}
									}
								});
							} else {
								// Not on the LAN, so the server's offline state is saved as
								// reported.
								L.i(" fuck quill Device offline no In Lan ");
								databaseManager.saveDevice(AppUtils.user_id,
										dev_id, dev_name, fw_ver, hw_ver,
										io_state, dev_mac, dev_ip, online_state,
										dev_mode, guard_state);
							}
						}
					}
				} else if (json.getString("code").equals("20005")) {
					if (is_getdevicestate) {
						Message message = new Message();
						message.what = RE_LOGIN;
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				// A malformed reply is only logged; execution still reaches the UI refresh below.
				e.printStackTrace();
			}
			if (is_getdevicestate) {
				// When a LAN ping was started, the refresh is posted 1500 ms later on a new
				// thread. This gives the ping callback time to store its online state first.
				if (isDeviceGetStateFromLan) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
								Message msMessage = new Message();
								msMessage.what = UPDATE_UI;
								handler.sendMessage(msMessage);
							} catch (final InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					Message msMessage = new Message();
					msMessage.what = UPDATE_UI;
					handler.sendMessage(msMessage);
				}
			}
		}
	};
}
