/*
 * Runs a password-reset screen. The user enters an 11-character phone number, requests a
 * verification code, then submits a new password twice along with a 6-character code. Both
 * requests go through squid, and their HttpCallback objects parse the JSON reply and post a
 * message code to handler, which updates the views. A successful code request starts an Mrunnable
 * countdown thread. It shares gettingcode_flag and gettingcode_sec with the click listeners and
 * posts button text each second. A successful reset shows a toast and closes the screen.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.viewpart.ResizeLayoutRegister;

import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class ActivityForgetPwd extends Activity {
	 /**
	  * Values placed in Message.what by the callbacks and the countdown thread, then switched on
	  * in handler.handleMessage.
	  */
	 private final int FORGET_SUCCESS = 0;
	 private final int FORGET_USER_EXIT = 1;
	 private final int FORGET_ERROR = 2;
	 private final int ASKMSG_SUCCESS = 5;
	 private final int ASKMSG_ERRO = 6;
	 private final int ASKMSG_TIMEOUT = 7;
	 private final int UPDATE_TIME = 8;
	 private EditText username_et,password_et,ensurepassword_et,email_et;
	 /**
	  * Holds 1 while a countdown runs, which blocks new code requests, and 0 otherwise. The
	  * countdown's end and onDestroy both reset it to 0.
	  */
	 private int gettingcode_flag = 0;
	 /**
	  * Seconds elapsed in the current countdown, from 0 to 120; ASKMSG_SUCCESS resets it to 0.
	  */
	 private int gettingcode_sec = 0;
	 private Squid squid;
	  private Button set_btn,getRegMsgBtn;
	  private RelativeLayout backBtn;
	 private AppUtils appUtils;
	 private DatabaseManager databaseManager;
	 private CheckBox checkBox;
	 private ProgressDialog progressDialog;
	 /**
	  * Non-null while a countdown thread exists. ASKMSG_SUCCESS starts a thread only when this is
	  * null, and run() sets it back to null on exit.
	  */
	 private Mrunnable mrunnable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		appUtils = (AppUtils) getApplication();
		squid = AppUtils.squid;
		databaseManager = AppUtils.databaseManager;
		initui();
	}
	@Override
	protected void onDestroy() {
		// With the flag at 0, the countdown loop stops after its current one-second sleep and
		// posts no further text.
		gettingcode_flag = 0;
		super.onDestroy();
	}
	/**
	 * Maps the code-request reply to a message. Code "10000" gives ASKMSG_SUCCESS, "20008" gives
	 * ASKMSG_TIMEOUT, and any other code gives ASKMSG_ERRO. Unparseable JSON or a missing field
	 * also gives ASKMSG_ERRO through the catch block.
	 */
	HttpCallback askMsgNumback = new HttpCallback() {
		@Override
		public void excute(final String jsonString) {
			L.i("xxx" + jsonString);
			try {
				String result = jsonString;
				// Strips a leading U+FEFF byte order mark so that JSONObject parsing starts at the
				// JSON text itself.
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}

				JSONObject json = new JSONObject(result);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// For example, {"code":"10000","result":"1"} posts ASKMSG_SUCCESS.
				// {"code":"10000","result":"ok"} makes parseInt throw, so ASKMSG_ERRO is posted
				// instead.
				if (json.getString("code").equals("10000")) {
					// fails into the catch block when "result" is not a number
					Integer.parseInt(json.getString("result"));
					Message resultMessage = new Message();
					resultMessage.what = ASKMSG_SUCCESS;
					ActivityForgetPwd.this.handler.sendMessage(resultMessage);
				} else if (json.getString("code").equals("20008")) {
					
					Message resultMessage = new Message();
					resultMessage.what = ASKMSG_TIMEOUT;
					ActivityForgetPwd.this.handler.sendMessage(resultMessage);

				} else {
					Message resultMessage = new Message();
					resultMessage.what = ASKMSG_ERRO;
					ActivityForgetPwd.this.handler.sendMessage(resultMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ActivityForgetPwd.this.handler.sendEmptyMessage(ASKMSG_ERRO);
			}

		}
	};
	/**
	 * Maps the reset reply to a message with the same parsing steps. Only code "10000" with a
	 * numeric result gives FORGET_SUCCESS; every other case gives FORGET_ERROR.
	 */
	HttpCallback forgetPwdback = new HttpCallback() {
		@Override
		public void excute(final String jsonString) {
			L.i("xxx" + jsonString);
			try {
				String result = jsonString;
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}

				JSONObject json = new JSONObject(result);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000")) {
					// fails into the catch block when "result" is not a number
					Integer.parseInt(json.getString("result"));
					
					Message resultMessage = new Message();
					resultMessage.what = FORGET_SUCCESS;
					ActivityForgetPwd.this.handler.sendMessage(resultMessage);

				}  else {
					
					Message resultMessage = new Message();
					resultMessage.what = FORGET_ERROR;
					ActivityForgetPwd.this.handler.sendMessage(resultMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ActivityForgetPwd.this.handler.sendEmptyMessage(FORGET_ERROR);
			}

		}
	};
	/**
	 * Background countdown that runs while gettingcode_flag is 1 and posts one UPDATE_TIME message
	 * per loop pass.
	 */
	private class Mrunnable implements Runnable {

		@Override
		public void run() {
			try {
				while (gettingcode_flag == 1) {
					Thread.sleep(1000);
					String gettingcode_str;
					// Trace from sec 0: the first pass sets sec to 1 and shows 119 followed by
					// Sec_tip. The 120th pass reaches sec 120 and shows 0. The 121st pass resets
					// both fields, shows get_authNum and ends the loop.
					if (gettingcode_sec < 120) {
						gettingcode_sec++;
						int second = 120 - gettingcode_sec;
						gettingcode_str = second
								+ ActivityForgetPwd.this.getResources().getString(R.string.Sec_tip);
					} else {
						gettingcode_sec = 0;
						gettingcode_flag = 0;
						gettingcode_str = ActivityForgetPwd.this.getResources().getString(R.string.get_authNum);
					}
					Message resultMessage = new Message();
					resultMessage.what = UPDATE_TIME;
					resultMessage.obj = gettingcode_str;
					handler.sendMessage(resultMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared on exit so that a later successful code request can start a new thread.
			mrunnable = null;
		}
	}

	// 消息队列
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FORGET_SUCCESS:
				Toast.makeText(ActivityForgetPwd.this, R.string.set_newpwd_success, Toast.LENGTH_SHORT).show();
				// Closes the screen only after a confirmed reset; FORGET_ERROR keeps the entered
				// values so the user can retry.
				finish();
				break;
			case FORGET_ERROR:
				Toast.makeText(ActivityForgetPwd.this, R.string.set_newpwd_fail, Toast.LENGTH_SHORT).show();
				break;
			case ASKMSG_SUCCESS:
				// Each ASKMSG_* result closes the dialog opened when the code was requested.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(ActivityForgetPwd.this, R.string.getmsgnumsuccess_tip, Toast.LENGTH_SHORT).show();
				// The flag must be 1 before the thread starts, or its while loop would exit at
				// once. If a thread is still running, only the seconds count restarts.
				gettingcode_flag = 1;
				gettingcode_sec = 0;
				if (mrunnable == null) {
					mrunnable = new Mrunnable();
					Thread mthed = new Thread(mrunnable);
					mthed.start();
				}
				break;
			case ASKMSG_ERRO:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(ActivityForgetPwd.this, R.string.getmsgnumerro_tip, Toast.LENGTH_SHORT).show();
				break;

			case ASKMSG_TIMEOUT:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				Toast.makeText(ActivityForgetPwd.this, R.string.get_authnum_tip, Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_TIME:
				// The text is built on the countdown thread and set here on the button.
				String gettingcode_str = (String) msg.obj;
				getRegMsgBtn.setText(gettingcode_str);
				break;
			default:
				break;
			}
			// Runs after the switch for every message, including unknown codes.
			super.handleMessage(msg);
		}
	};

	private void initui() {
		ResizeLayoutRegister parent_LinearLayout = (ResizeLayoutRegister) findViewById(R.id.parent_LinearLayout);
		parent_LinearLayout.setBackgroundColor(getResources().getColor(R.color.main_bk_cyan));
		checkBox = (CheckBox) findViewById(R.id.ishowpassword_cb);
		username_et = (EditText) findViewById(R.id.username_et);
		// Prefills the phone field from the "user_name" entry in the app's private preferences, or
		// leaves it empty if none is stored.
		SharedPreferences settings = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		String findname = settings.getString("user_name", "");
		username_et.setText(findname);
		username_et.requestFocus();
		password_et = (EditText) findViewById(R.id.password_et);
		
		ensurepassword_et = (EditText) findViewById(R.id.ensurepassword_et);
		email_et = (EditText) findViewById(R.id.email_et);
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		getRegMsgBtn = (Button) findViewById(R.id.getRegMsgBtn);
		getRegMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// While a countdown runs, pressing the button only repeats the wait message and
				// sends no request.
				if (gettingcode_flag==1) {
					Toast.makeText(ActivityForgetPwd.this, R.string.get_authnum_tip, Toast.LENGTH_SHORT)
							.show();
				} else if (username_et.getText().toString().isEmpty() || username_et.getText().toString().length() != 11) {
					Toast.makeText(ActivityForgetPwd.this, R.string.phonenumerro_tip, Toast.LENGTH_SHORT).show();

				} else {
					progressDialog = ProgressDialog.show(ActivityForgetPwd.this, "", ActivityForgetPwd.this
							.getResources().getString(R.string.askMsg_tip));
					// The reply arrives in askMsgNumback.
					squid.askMsgNum(username_et.getText().toString(), askMsgNumback);
				}
			}
		});

		set_btn = (Button) findViewById(R.id.register_btn);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches both password fields between visible and hidden text, then moves the
				// cursor back to the end of the text.
				if (isChecked) {
					password_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					ensurepassword_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					if (password_et.isFocusable()) {
						password_et.setSelection(password_et.getText().toString().length());
					}
					;
					if (ensurepassword_et.isFocused()) {
						ensurepassword_et.setSelection(ensurepassword_et.getText().toString().length());
					}
				} else {
					password_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					ensurepassword_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					if (password_et.isFocusable()) {
						password_et.setSelection(password_et.getText().toString().length());
					}
					;
					if (ensurepassword_et.isFocused()) {
						ensurepassword_et.setSelection(ensurepassword_et.getText().toString().length());
					}
				}
			}
		});
		set_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order: network, phone length, both passwords at least 6
				// characters, passwords equal, code exactly 6 characters. The first failing check
				// shows its toast and nothing is sent.
				if (!NetCheck.isNetworkConnected(ActivityForgetPwd.this)) {
					Toast.makeText(ActivityForgetPwd.this, R.string.pleasecheacknet, Toast.LENGTH_SHORT)
							.show();
				} else if (username_et.getText().toString().isEmpty()
						|| username_et.getText().toString().length() != 11) {
					Toast.makeText(ActivityForgetPwd.this,
							ActivityForgetPwd.this.getResources().getString(R.string.phonenumerro_tip),
							Toast.LENGTH_SHORT).show();

				} else if (password_et.getText().toString().isEmpty()
						|| password_et.getText().toString().length() < 6 || ensurepassword_et.getText()
						.toString().isEmpty() || ensurepassword_et.getText().toString().length() < 6) {
					Toast.makeText(ActivityForgetPwd.this,
							ActivityForgetPwd.this.getResources().getString(R.string.password_tip),
							Toast.LENGTH_SHORT).show();

				}  
				else if (!password_et.getText().toString().equals(ensurepassword_et.getText().toString())) {
					Toast.makeText(
							ActivityForgetPwd.this,
							ActivityForgetPwd.this.getResources()
									.getString(R.string.password_ensure_tip), Toast.LENGTH_SHORT)
							.show();
				}
				else if (email_et.getText().toString().isEmpty() || email_et.getText().toString().length() != 6) {
					Toast.makeText(
							ActivityForgetPwd.this,
							ActivityForgetPwd.this.getResources().getString(R.string.authNum_lentip),
							Toast.LENGTH_SHORT).show();

				} else {
					// Only the first password is sent, because the earlier check has already
					// required the confirmation to match it.
					String user_name = username_et.getText().toString();
					String pwd = password_et.getText().toString();
					String authNum = email_et.getText().toString();
					// The reply is handled by forgetPwdback.
					squid.forgetPwd(user_name,pwd,authNum,forgetPwdback);
				}

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Makes the action bar's home button behave like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
