/*
 * Sets a device up on the phone's current Wi-Fi network and, when opened for binding, attaches it
 * to the user's account. onCreate reads the intent, records the phone's IPv4 address, builds the
 * form and pre-fills the SSID, a saved password and an auth mode taken from scan results. The
 * button starts smart-connection broadcasting on a timer thread and sends a device search request.
 * The search, bind and device-list callbacks and the polling thread post message codes to one
 * Handler, which moves the flow from search to bind to waiting for the device to come online. The
 * volatile flags shared by those threads and callbacks are reset at each start.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;
import com.quavenix.robinmanage.utils.Wifi;

import java.util.ArrayList;
import java.util.List;

import mediatek.android.IoTManager.IoTManagerNative;

import org.json.JSONArray;
import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class ActivityBindDevice extends Activity {
	/**
	 * 0 selects the bind flow and 1 the setting flow, set only when the intent extra Activity_from
	 * is "dev_setting"; it picks the button text, the title and what follows a successful search.
	 */
	private int activity_from_type = 0;
	/**
	 * Cleared by searchDeviceback so the broadcast timer loop stops early; read by that background
	 * thread.
	 */
	private volatile Boolean smartconnect_run = true;
	/**
	 * Cleared by getDevicesback once the device reports state "1", which ends the polling loop in
	 * judgeOnline.
	 */
	private volatile Boolean getDevicestate_runBoolean = true;
	/**
	 * Set by getDevicesback; the polling thread reads it once its loop ends to choose
	 * ONLINE_SUCCESS or ONLINE_ERRO, and while true further device-list replies are ignored.
	 */
	private volatile Boolean is_onlie = false;
	private String mAuthString;
	/**
	 * Stays 0 (AuthModeOpen) when Wi-Fi is off or no scan entry matches the SSID, since a byte
	 * field starts at zero.
	 */
	private byte mAuthMode;
	private IoTManagerNative IoTManager;
	private String mConnectedSsid;
	private WifiManager mWifiManager;
	private String mConnectedPassword;
	private final static String TAG = "SmartConnection";
	private RelativeLayout backBtn;
	private TextView activity_title_tv;
	private CheckBox checkBox;
	private EditText wifiname_et;
	private EditText password_et;
	private Button search_btn;
	private ProgressDialog progressDialog;
	private String dev_ver;
	private String dev_id;
	/**
	 * The phone's own address; it is sent with the search request, and search entries with this
	 * same ip are skipped.
	 */
	private String ipString;
	private String dev_ip;
	private AppUtils appUtils;

	/**
	 * Message codes posted to handler; each has one case in handleMessage.
	 */
	private final static int SEARCH_SUCCESS = 0x0000;
	private final static int SEARCH_ERRO = 0x0001;
	private final static int ONLINE_SUCCESS = 0x0002;
	private final static int ONLINE_ERRO = 0x0003;
	private final static int BIND_SUCCESS = 0x0004;
	private final static int BIND_ERRO = 0x0005;
	private final static int TOKEN_TIMEOUT = 0x0006;

	/**
	 * Auth mode numbers passed to StartSmartConnection; initWifiData picks one from the access
	 * point's capabilities.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	private long sendtime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binddevice);

		appUtils = (AppUtils) getApplication();
		IoTManager = new IoTManagerNative();
		// initdata must run before initui, which reads activity_from_type. initui must run before
		// initWifiData, which writes into the EditTexts that initui looks up.
		initdata();
		getMyip();
		initui();
		initWifiData();
	}

	private void getMyip() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		ipString = intToIp(ipAddress);
	}

	/**
	 * The int holds the address lowest byte first. For example, 0x0101A8C0 gives 192.168.1.1. The
	 * final mask drops the sign bits that >> copies in when the top byte is 128 or more.
	 */
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	private void initdata() {
		Intent intent = this.getIntent();
		dev_id = intent.getStringExtra("dev_id");
		String activity_from = intent.getStringExtra("Activity_from");
		// Any other value, or a missing extra, falls back to the bind flow.
		if (activity_from != null && activity_from.equals("dev_setting")) {
			activity_from_type = 1;
		} else {
			activity_from_type = 0;
		}
	}

	private void initWifiData() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi disabled, the SSID and password fields stay empty and mAuthString stays null.
		if (mWifiManager.isWifiEnabled()) {
			WifiInfo AccessConnect;
			AccessConnect = mWifiManager.getConnectionInfo();
			mConnectedSsid = AccessConnect.getSSID();
			int iLen = mConnectedSsid.length();
			// The SSID may come wrapped in double quotes, so "\"Home\"" becomes "Home". This makes
			// it comparable with ScanResult.SSID and usable as the password key.
			if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
				mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
			wifiname_et.setText(mConnectedSsid);
			// Restores the password that the search button handler last saved for this SSID.
			String pwdString = AppUtils.databaseManager.getOperateinfo("wifi_pwd", mConnectedSsid);
			password_et.setText(pwdString);
			password_et.setSelection(password_et.getText().toString().length());
			L.d(TAG, "SSID = " + mConnectedSsid);
			// derive the auth mode of the connected network from its scan entry
			List<ScanResult> scanResults = mWifiManager.getScanResults();
			int len = scanResults.size();
			for (int i = 0; i < len; i++) {
				ScanResult AccessPoint = scanResults.get(i);
				if (AccessPoint.SSID.equals(mConnectedSsid)) {
					// The order of the checks sets priority, and the first match breaks out of the
					// loop. For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives mode 9, and
					// "[WPA2-PSK-CCMP][ESS]" gives mode 7, because "WPA2-PSK" does not contain
					// "WPA-PSK".
					boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
					boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
					boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
					boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
					if (AccessPoint.capabilities.contains("WEP")) {
						mAuthString = "OPEN-WEP";
						this.mAuthMode = AuthModeOpen;
						break;
					} else if (WpaPsk && Wpa2Psk) {
						mAuthString = "WPA-PSK WPA2-PSK";
						mAuthMode = AuthModeWPA1PSKWPA2PSK;
						break;
					} else if (Wpa2Psk) {
						mAuthString = "WPA2-PSK";
						mAuthMode = AuthModeWPA2PSK;
						break;
					} else if (WpaPsk) {
						mAuthString = "WPA-PSK";
						mAuthMode = AuthModeWPAPSK;
						break;
					} else if (Wpa && Wpa2) {
						mAuthString = "WPA-EAP WPA2-EAP";
						mAuthMode = AuthModeWPA1WPA2;
						break;
					} else if (Wpa2) {
						mAuthString = "WPA2-EAP";
						mAuthMode = AuthModeWPA2;
						break;
					} else if (Wpa) {
						mAuthString = "WPA-EAP";
						mAuthMode = AuthModeWPA;
						break;
					} else {
						mAuthString = "OPEN";
						mAuthMode = AuthModeOpen;
						continue;
					}
				}
			}
			// mAuthString is still null here if no scan entry matched.
			Log.d(TAG, "Auth Mode = " + mAuthString);
		}
	}

	private void initui() {
		LinearLayout parent_LinearLayout = (LinearLayout) findViewById(R.id.parent_LinearLayout);
		parent_LinearLayout.setBackgroundColor(getResources().getColor(
				R.color.main_bk_cyan));

		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_binddevice);
		// Only warns; the form still loads and the button checks Wi-Fi again on each click.
		if (!NetCheck.isNetworkConnected(getApplication())) {
			Toast.makeText(getApplication(), R.string.pleasecheacknet,
					Toast.LENGTH_SHORT).show();
		}

		checkBox = (CheckBox) findViewById(R.id.ishowpassword_cb);
		wifiname_et = (EditText) findViewById(R.id.wifiname_et);
		password_et = (EditText) findViewById(R.id.password_et);
		// The SSID is usually pre-filled, so focus goes to the password.
		password_et.requestFocus();
		search_btn = (Button) findViewById(R.id.search_btn);

		if (activity_from_type == 0) {
			search_btn.setText(getResources().getString(R.string.bind_device));
			activity_title_tv.setText(R.string.activity_binddevice);
		} else if (activity_from_type == 1) {
			search_btn.setText(getResources().getString(R.string.setting));
			activity_title_tv.setText(R.string.activity_setdevice);
		}

		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetCheck.isWifiConnected(ActivityBindDevice.this)) {
					// The SSID comes from the editable field, but mAuthMode is the value found in
					// onCreate for the network the phone was connected to.
					String SSID = wifiname_et.getText().toString();
					String Password = password_et.getText().toString();
					Wifi wifi = new Wifi();
					wifi.SSID = SSID;
					wifi.mAuthMode = mAuthMode;
					wifi.Password = Password;
					Log.d(TAG, "Smart connection with : ssid = " + SSID);
					// Saved before provisioning starts, so the password is remembered even when
					// the attempt fails.
					AppUtils.databaseManager.saveOperateinfo("wifi_pwd", SSID, Password);
					deviceSetting(wifi);
				} else {
					Toast.makeText(
							getApplication(),
							getResources().getString(R.string.please_open_wifi),
							Toast.LENGTH_SHORT).show();				
				}

			}
		});
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// After the input type changes, the cursor is put back at the end of the text.
					password_et
							.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					if (password_et.isFocusable()) {
						password_et.setSelection(password_et.getText()
								.toString().length());
					}
				} else {
					password_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					if (password_et.isFocusable()) {
						password_et.setSelection(password_et.getText()
								.toString().length());
					}

				}
			}
		});
	}

	/**
	 * Shows a progress dialog, starts broadcasting, starts the timer thread that stops the
	 * broadcast, then sends the search request. Only the search reply moves the flow on.
	 */
	private void deviceSetting(Wifi wifi) {
		progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.wait_ap_setting));
		// A new native instance is made and initialised for each attempt before
		// StartSmartConnection.
		IoTManager = new IoTManagerNative();
		IoTManager.InitSmartConnection();
		L.i("alex test wifi.SSID=" + wifi.SSID);
		L.i("alex test wifi.mAuthMode=" + wifi.mAuthMode);
		L.i("xxx", "StartSmartConnection " + dev_id + " start");
		sendtime = System.currentTimeMillis();
		IoTManager.StartSmartConnection(wifi.SSID, wifi.Password,
				"FF:FF:FF:FF:FF:FF", wifi.mAuthMode);
		// The flags are reset on every attempt, so a retry after an earlier success or failure
		// runs both loops again. The search reply that clears smartconnect_run can only come after
		// searchDevice below is called.
		smartconnect_run = true;
		is_onlie = false;
		getDevicestate_runBoolean = true;

		// keep broadcasting for up to 45 seconds or until the device answers the search
		new Thread() {
			public void run() {
				try {
					int rty = 0;
					// The flag is checked once per second, so broadcasting stops about a second
					// after the search reply or after about 45 seconds. StopSmartConnection sits
					// after the catch, so it also runs if the sleep is interrupted.
					while (smartconnect_run && rty < 45) {
						rty++;
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				IoTManager.StopSmartConnection();
				L.i("xxx", " STOP STOP STOP");
			};
		}.start();

		// The reply goes to searchDeviceback, which drives the rest of the flow.
		AppUtils.squid.searchDevice(dev_id, ipString, this.searchDeviceback);
	}

	HttpCallback searchDeviceback = new HttpCallback() {

		@Override
		public void excute(String result) {
			L.i("searchDeviceback:" + result);
			smartconnect_run = false;
			Message message = new Message();
			boolean result_ok;
			result_ok = false;
			try {
				// strip a leading byte-order mark
				if (result != null && result.startsWith("\uFEFF")) {
					result = result.substring(1);
				}
				JSONArray jsonArray = new JSONArray(result);
				ArrayList<Device> arrayList_dev = new ArrayList<Device>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String dev_ipString = jsonObject.getString("ip");
					if (!ipString.equals(dev_ipString)) {
						dev_ip = dev_ipString;
						dev_ver = jsonObject.getString("ver");

						AppUtils.databaseManager.saveLanInfo(AppUtils.user_id, jsonObject.getString("id"), dev_ip,"1");
						result_ok = true;
					}
				}
				if (result_ok) {
					message.what = SEARCH_SUCCESS;
				} else {
					message.what = SEARCH_ERRO;
				}
				// Posting to handler moves the result onto the thread that created handler,
				// whatever thread this callback ran on.
				handler.sendMessage(message);

			} catch (Exception e) {
				// If parsing fails after an entry already matched, result_ok is true and the reply
				// still counts as success; a reply that fails to parse before any match posts
				// SEARCH_ERRO.
				if (result_ok) {
					message.what = SEARCH_SUCCESS;
				} else {
					message.what = SEARCH_ERRO;
				}
				handler.sendMessage(message);
				e.printStackTrace();
			}
		}
	};

	private void bindDevice() {
		// The bind request is sent from the callback given to judgeTokenFiveMinute, with user_id
		// turned into a string; its reply goes to bindDeviceback.
		appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
			@Override
			public void excute() {
				AppUtils.squid.bindDevice(AppUtils.user_id + "", dev_id, AppUtils.token, bindDeviceback);

			}
		});

	}

	HttpCallback bindDeviceback = new HttpCallback() {

		@Override
		public void excute(String result) {

			L.i("xxx" + result);
			try {
				if (result != null && result.startsWith("\uFEFF")) {
					result = result.substring(1);
				}
				// The reply must be a JSON object with a string field "code".
				JSONObject json = new JSONObject(result);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// Both "10000" and "21001" lead to BIND_SUCCESS, and "20006" triggers a token
				// refresh. A reply that cannot be parsed posts BIND_ERRO, as other codes do.
				if (json.getString("code").equals("10000")) {
					Message message = new Message();
					message.what = BIND_SUCCESS;
					handler.sendMessage(message);
				} else if (json.getString("code").equals("20006")) {
					Message message = new Message();
					message.what = TOKEN_TIMEOUT;
					handler.sendMessage(message);

				} else if (json.getString("code").equals("21001")) {
					Message message = new Message();
					message.what = BIND_SUCCESS;
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = BIND_ERRO;
					handler.sendMessage(message);

				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = BIND_ERRO;
				handler.sendMessage(message);
			}
		}
	};

	private void judgeOnline() {
		// poll the device list for up to 25 seconds until the device reports online
		new Thread() {
			public void run() {
				try {
					int rty;
					// A request is sent every second without waiting for the reply, so several can
					// be in flight at once. If the third reply reports the device online, the loop
					// exits and posts ONLINE_SUCCESS. If no reply does within 25 tries, it posts
					// ONLINE_ERRO after about 25 seconds. The choice uses is_onlie at the moment
					// the loop ends.
					for (rty = 0; getDevicestate_runBoolean && rty < 25; rty++) {
						AppUtils.squid.getDevices(AppUtils.user_id + "", AppUtils.token, getDevicesback);
						Thread.sleep(1000);
					}
					Message message = new Message();
					if (is_onlie) {
						message.what = ONLINE_SUCCESS;
					} else {
						message.what = ONLINE_ERRO;
					}
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

	HttpCallback getDevicesback = new HttpCallback() {
		@Override
		public void excute(String result) {
			L.i("xxx" + result);
			if(!is_onlie){
				try {
					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
					JSONObject json = new JSONObject(result);
					L.i("xx", "json.getString(code)=" + json.getString("code"));
					// Only code "10000" is searched for this dev_id with dev_state "1". Code
					// "20002" does nothing, and "20006" posts TOKEN_TIMEOUT, which can happen on
					// each poll.
					if (json.getString("code").equals("10000")) {
						ArrayList<Device> arrayList_dev = new ArrayList<Device>();
						JSONArray jArray = json.getJSONArray("result");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObject = jArray.getJSONObject(i);
							Device device = new Device();
							device.dev_id = jsonObject.getString("dev_id");
							if (device.dev_id.equals(dev_id)) {
								if (jsonObject.getString("dev_state")
										.equals("1")) {
									is_onlie = true;
									getDevicestate_runBoolean = false;
								}
							}
						}
						
					}else if (json.getString("code").equals("20002")) {
						
					} else if (json.getString("code").equals("20006")) {
						Message message = new Message();
						message.what = TOKEN_TIMEOUT;
						handler.sendMessage(message);
					}
					

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Handler handler = new Handler() {

		// Runs on the thread that built the activity. Each outcome case first cancels whatever
		// progress dialog is showing, then shows a toast.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.setting_ap_success),
						Toast.LENGTH_SHORT).show();
				L.i("xxx", "StartSmartConnection " + dev_id + " finish");
				// The setting flow ends here without binding; only the bind flow goes on to
				// bindDevice and then the online check.
				if (activity_from_type == 0) {
					progressDialog = ProgressDialog.show(ActivityBindDevice.this, "", getResources().getString(R.string.wait_bind_device));
					ActivityBindDevice.this.bindDevice();
				} else if (activity_from_type == 1) {
					finish();
				}

				break;
			case SEARCH_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.setting_ap_erro_retry),
						Toast.LENGTH_SHORT).show();
				break;

			case ONLINE_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.link_serve_success),
						Toast.LENGTH_SHORT).show();
				AppUtils.databaseManager.updateDeviceOnlinestate(dev_id, "1");
				finish();
				break;

			case ONLINE_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.link_serve_timeout),
						Toast.LENGTH_SHORT).show();
				finish();
				break;

			case BIND_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.bind_device_success),
						Toast.LENGTH_SHORT).show();
				// A new dialog stays up while judgeOnline polls. The version and ip stored here
				// are the ones captured by searchDeviceback.
				progressDialog = ProgressDialog.show(ActivityBindDevice.this, "", getResources().getString(R.string.wait_link_serve));

				AppUtils.databaseManager.updateDeviceLanInfo(dev_id, dev_ver, dev_ip);			
				judgeOnline();
				break;

			case BIND_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.bind_device_erro),
						Toast.LENGTH_SHORT).show();
				break;
			case TOKEN_TIMEOUT:
				// Only the token refresh is started here; the progress dialog is not cancelled.
				appUtils.tokenReGet(ActivityBindDevice.this);
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		// The action bar's home item acts like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:

		}
		return super.onOptionsItemSelected(item);
	}


}
