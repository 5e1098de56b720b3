/*
 * Runs account registration: it checks the typed fields, asks the server through squid for a
 * six-character code, registers, and then logs in straight away with the same credentials. Each
 * HttpCallback parses the server's JSON reply into one Message and posts it to handler. Handler
 * was created on the main thread, so it is the only code here that touches views, the progress
 * dialog and stored settings. A background Mrunnable thread shares gettingcode_flag and
 * gettingcode_sec with the click listener and the handler. It drives a 120-second countdown on the
 * code button and blocks new code requests while it runs.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.DeviceIdFactory;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.viewpart.ResizeLayoutRegister;

import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class ActivityRegister extends Activity {
	/**
	 * Message "what" codes shared by the callbacks, handler and Mrunnable; handleMessage switches
	 * on them, so each must stay distinct.
	 */
	private final int REGISTER_SUCCESS = 0;
	private final int REGISTER_USER_EXIT = 1;
	private final int REGISTER_ERROR = 2;
	private final int LOGIN_SUCCESS = 3;
	private final int LOGIN_ERRO = 4;
	private final int ASKMSG_SUCCESS = 5;
	private final int ASKMSG_ERRO = 6;
	private final int ASKMSG_TIMEOUT = 7;
	private final int UPDATE_TIME = 8;

	private AppUtils appUtils;
	private Squid squid;
	private DatabaseManager databaseManager;
	private Button getRegMsgBtn;// 获取短信息
	private Button register_btn;// 注册按钮

	private RelativeLayout backBtn;
	private EditText username_et;
	private EditText password_et;
	private EditText ensurepassword_et;
	private EditText email_et;
	private CheckBox checkBox;
	private ProgressDialog progressDialog;
	private Mrunnable mrunnable;

	/**
	 * Set to 1 by ASKMSG_SUCCESS while the countdown runs, and back to 0 by Mrunnable when it ends
	 * or by onDestroy; while it is 1 the code button only shows a tip.
	 */
	private int gettingcode_flag = 0;
	/**
	 * Seconds elapsed in the current countdown, from 0 up to 120; ASKMSG_SUCCESS resets it to 0.
	 */
	private int gettingcode_sec = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The Application object is cast to AppUtils for its instance fields (token, user_id,
		// activityLogin), while squid and databaseManager are read from static fields of that
		// class.
		appUtils = (AppUtils) getApplication();
		squid = AppUtils.squid;
		databaseManager = AppUtils.databaseManager;

		initui();
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag makes the Mrunnable loop stop at its next check, at most about one
		// second later.
		gettingcode_flag = 0;
		super.onDestroy();
	}

	private void initui() {
		ResizeLayoutRegister parent_LinearLayout = (ResizeLayoutRegister) findViewById(R.id.parent_LinearLayout);
		parent_LinearLayout.setBackgroundColor(getResources().getColor(R.color.main_bk_cyan));

		checkBox = (CheckBox) findViewById(R.id.ishowpassword_cb);
		username_et = (EditText) findViewById(R.id.username_et);
		password_et = (EditText) findViewById(R.id.password_et);
		ensurepassword_et = (EditText) findViewById(R.id.ensurepassword_et);
		email_et = (EditText) findViewById(R.id.email_et);

		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		getRegMsgBtn = (Button) findViewById(R.id.getRegMsgBtn);
		getRegMsgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The running countdown is checked before the input, so a second request is
				// refused even when the field is valid.
				if (gettingcode_flag == 1) {
					Toast.makeText(ActivityRegister.this, R.string.get_authnum_tip, Toast.LENGTH_SHORT).show();
				} else if (username_et.getText().toString().isEmpty() || username_et.getText().toString().length() != 11) {
					Toast.makeText(ActivityRegister.this, R.string.phonenumerro_tip, Toast.LENGTH_SHORT).show();
				} else {

					// The dialog stays up until handler receives one of the three ASKMSG_
					// messages, which cancel it.
					progressDialog = ProgressDialog
							.show(ActivityRegister.this, "", getResources().getString(R.string.askMsg_tip));
					// The reply is handled in askMsgNumback.
					squid.askMsgNum(username_et.getText().toString(), askMsgNumback);

				}

			}
		});

		register_btn = (Button) findViewById(R.id.register_btn);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both password fields switch together between visible and masked text, and the
				// selection of each is then set to the end of its current text.
				if (isChecked) {// 显示密码
					password_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					ensurepassword_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					if (password_et.isFocusable()) {
						password_et.setSelection(password_et.getText().toString().length()); // 将光标移至文字末尾
					}
					if (ensurepassword_et.isFocused()) {
						ensurepassword_et.setSelection(ensurepassword_et.getText().toString().length()); // 将光标移至文字末尾
					}
				} else {
					password_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					ensurepassword_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					if (password_et.isFocusable()) {
						password_et.setSelection(password_et.getText().toString().length()); // 将光标移至文字末尾
					}
					if (ensurepassword_et.isFocused()) {
						ensurepassword_et.setSelection(ensurepassword_et.getText().toString().length()); // 将光标移至文字末尾
					}
				}

			}
		});
		register_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and only the first failure shows a toast, e.g. "12345" in
				// the first field gives the length tip before the passwords are looked at.
				if (!NetCheck.isNetworkConnected(ActivityRegister.this)) {
					Toast.makeText(ActivityRegister.this, R.string.pleasecheacknet, Toast.LENGTH_SHORT).show();
				} else {
					if (username_et.getText().toString().isEmpty() || username_et.getText().toString().length() != 11) {
						Toast.makeText(ActivityRegister.this,
								getResources().getString(R.string.phonenumerro_tip), Toast.LENGTH_SHORT)
								.show();
					} else if (password_et.getText().toString().isEmpty()
							|| password_et.getText().toString().length() < 6
							|| ensurepassword_et.getText().toString().isEmpty()
							|| ensurepassword_et.getText().toString().length() < 6) {
						Toast.makeText(ActivityRegister.this,
								getResources().getString(R.string.password_tip), Toast.LENGTH_SHORT)
								.show();
					} else if (!password_et.getText().toString().equals(ensurepassword_et.getText().toString())) {
						Toast.makeText(ActivityRegister.this,
								getResources().getString(R.string.password_ensure_tip), Toast.LENGTH_SHORT)
								.show();
					} else if (email_et.getText().toString().isEmpty() || email_et.getText().toString().length() != 6) {
						Toast.makeText(ActivityRegister.this,
								getResources().getString(R.string.authNum_lentip), Toast.LENGTH_SHORT).show();

					} else {
						String user_name = username_et.getText().toString();
						String pwd = password_et.getText().toString();
						String email = email_et.getText().toString();
						// Nothing is shown while this request runs; the result comes back through
						// registerback.
						squid.register(user_name, pwd, email, registerback);
					}
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		// The home/up item behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Turns the code-request reply into ASKMSG_SUCCESS for "10000", ASKMSG_TIMEOUT for "20008", or
	 * ASKMSG_ERRO for any other code or any exception.
	 */
	HttpCallback askMsgNumback = new HttpCallback() {

		@Override
		public void excute(String result) {
			L.i("xxx" + result);

			try {
				// A leading byte order mark (U+FEFF) is dropped before parsing, since JSONObject
				// would reject it.
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000")) {
					// If "result" is not an integer, parseInt throws and the catch below reports
					// ASKMSG_ERRO instead of success.
					int msgnum = Integer.parseInt(json.getString("result"));

					Message message = new Message();
					message.what = ASKMSG_SUCCESS;
					handler.sendMessage(message);
				} else if (json.getString("code").equals("20008")) {

					Message message = new Message();
					message.what = ASKMSG_TIMEOUT;
					handler.sendMessage(message);

				} else {
					Message message = new Message();
					message.what = ASKMSG_ERRO;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(ASKMSG_ERRO);
			}

		}
	};
	/**
	 * Maps the register reply to REGISTER_SUCCESS for "10000" (with the parsed user id as obj),
	 * REGISTER_USER_EXIT for "20001", and REGISTER_ERROR otherwise or on any exception.
	 */
	HttpCallback registerback = new HttpCallback() {

		@Override
		public void excute(String result) {
			L.i("xxx" + result);

			try {
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000")) {
					int user_id = Integer.parseInt(json.getString("result"));

					Message message = new Message();
					message.what = REGISTER_SUCCESS;
					message.obj = user_id;
					handler.sendMessage(message);
				} else if (json.getString("code").equals("20001")) {

					Message message = new Message();
					message.what = REGISTER_USER_EXIT;
					handler.sendMessage(message);

				} else {
					Message message = new Message();
					message.what = REGISTER_ERROR;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(REGISTER_ERROR);
			}
		}
	};

	/**
	 * On code "10000" it passes the "result" object to the handler; any other code, or a missing
	 * object, becomes LOGIN_ERRO.
	 */
	HttpCallback loginback = new HttpCallback() {

		@Override
		public void excute(String result) {
			// 登录结果包含token,不写入日志
			L.i("xxx");
			try {
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000")) {
					JSONObject jsonObject = json.getJSONObject("result");

					Message message = new Message();
					message.what = LOGIN_SUCCESS;
					message.obj = jsonObject;
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = LOGIN_ERRO;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(LOGIN_ERRO);
			}
		}
	};
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTER_SUCCESS: {
				// Login reads the two fields again at this moment, so it uses their current text
				// together with the device's Android id.
				int user_id = (Integer) msg.obj;
				DeviceIdFactory deviceIdFactory = new DeviceIdFactory(getApplicationContext());
				String appid = deviceIdFactory.getAndroidId();// 获取Android设备唯一标识
				String pwd = password_et.getText().toString();
				String user_name = username_et.getText().toString();
				squid.Login(user_name, pwd, appid, loginback);

				break;
			}
			case REGISTER_USER_EXIT:

				Toast.makeText(ActivityRegister.this, R.string.registererro_userexit, Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_ERROR:

				Toast.makeText(ActivityRegister.this, R.string.registererro, Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_SUCCESS:
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					// user_id and token must both be present in the login result; a missing key or
					// a non-integer id throws and is turned into LOGIN_ERRO.
					int user_id = Integer.parseInt(jsonObject.getString("user_id"));
					String token = jsonObject.getString("token");
					String user_name = username_et.getText().toString();
					// The user is recorded both in the database and in private SharedPreferences
					// named after the package, and then in the in-memory AppUtils fields that
					// other screens read.
					databaseManager.saveOperateinfo("user_pwd", user_name, "");
					databaseManager.saveUserinfomation(user_id, user_name, "", "");
					SharedPreferences settings = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("user_id", user_id);
					editor.putString("token", token);
					editor.putString("user_name", user_name);
					editor.putString("pwd", password_et.getText().toString());
					editor.commit();
					appUtils.token = token;
					appUtils.user_id = user_id;

					Toast.makeText(ActivityRegister.this, R.string.registersuccess, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ActivityRegister.this, ActivityMyDevice.class);
					startActivity(intent);
					// Both this screen and the login screen held in appUtils.activityLogin are
					// closed; any exception in this block is caught and shown through LOGIN_ERRO.
					ActivityRegister.this.finish();

					appUtils.activityLogin.finish();
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(LOGIN_ERRO);
				}
				break;
			case LOGIN_ERRO:
				Toast.makeText(ActivityRegister.this, R.string.registererro, Toast.LENGTH_SHORT).show();
				break;
			case ASKMSG_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(ActivityRegister.this, R.string.getmsgnumsuccess_tip, Toast.LENGTH_SHORT).show();
				// A new success restarts the count from 0; a thread starts only when mrunnable is
				// null, otherwise the running loop keeps going with the reset counter.
				gettingcode_flag = 1;
				gettingcode_sec = 0;
				if (mrunnable == null) {
					mrunnable = new Mrunnable();
					Thread thread = new Thread(mrunnable);
					thread.start();
				}
				break;
			case ASKMSG_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(ActivityRegister.this, R.string.getmsgnumerro_tip, Toast.LENGTH_SHORT).show();
				break;
			case ASKMSG_TIMEOUT:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(ActivityRegister.this, R.string.get_authnum_tip, Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_TIME:
				// Text built by Mrunnable, either the seconds left or the original button label.
				String textString = (String) msg.obj;
				getRegMsgBtn.setText(textString);
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 验证码倒计时,每秒更新按钮文字
	private class Mrunnable implements Runnable {

		@Override
		public void run() {

			// Each pass sleeps 1 s, then counts up. For example, after the first second
			// gettingcode_sec is 1 and the button shows 119 plus the Sec_tip text. At
			// gettingcode_sec 120 it shows 0. The next pass resets both fields, restores the
			// get_authNum label and ends the loop, about 121 seconds in all.
			try {
				while (gettingcode_flag == 1) {
					Thread.sleep(1000);

					String tipString;
					if (gettingcode_sec < 120) {
						gettingcode_sec++;
						int discount = 120 - gettingcode_sec;
						tipString = discount + getResources().getString(R.string.Sec_tip);
					} else {
						gettingcode_sec = 0;
						gettingcode_flag = 0;
						tipString = getResources().getString(R.string.get_authNum);
					}
					Message msMessage = new Message();
					msMessage.what = UPDATE_TIME;
					msMessage.obj = tipString;
					handler.sendMessage(msMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			// Clearing the reference lets the next ASKMSG_SUCCESS start a new countdown thread.
			mrunnable = null;
		}
	};
}
