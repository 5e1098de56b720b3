/*
 * Handles the change-password screen: it checks the old, new and confirmation fields locally, then
 * sends the change request through the shared AppUtils.squid client using the static AppUtils
 * token and user id. Both HTTP callbacks turn the server's JSON reply into a message code and post
 * it to the handler, which does all follow-up work. A successful change starts a second step: a
 * fresh Login with the new password. A successful login then stores the returned user id and token
 * in preferences, the database and the static AppUtils fields before closing the screen. A token
 * timeout from either request is handed to appUtils.tokenReGet instead.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.DeviceIdFactory;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.NetCheck;
import com.quavenix.robinmanage.viewpart.ResizeLayoutModifypassword;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class ActivityModifyPassword extends Activity implements
OnClickListener {
	private TextView activity_title_tv;
	private RelativeLayout backBtn;
	private Button ok_btn;
	
	private EditText oldpwd_et;
	private EditText password_et;
	private EditText ensurepassword_et;
	private CheckBox ishowpassword_cb;
	/**
	 * Read from preferences in onCreate and reused for the re-login after a successful change; it
	 * is an empty string if nothing was stored under "user_name".
	 */
	private String user_name;
	
	/**
	 * Message codes shared by both callbacks and the handler; each value must stay distinct,
	 * because handleMessage dispatches on them alone.
	 */
	private final int MODIFY_PWD_SUCCESS=0;
	private final int MODIFY_PWD_ERRO=1;
	private final int LOGIN_SUCCESS=2;
	private final int LOGIN_ERROR=3;
	private final int TOKEN_TIMEOUT=4;
	private AppUtils appUtils;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypassword);
		// Kept as an instance because the TOKEN_TIMEOUT case needs the non-static tokenReGet on
		// the application object.
		appUtils = (AppUtils) getApplication();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(this.getPackageName(),
				Context.MODE_PRIVATE);
		user_name = mSharedPreferences.getString("user_name", "");
		initui();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initui() {
		ResizeLayoutModifypassword parent_LinearLayout = (ResizeLayoutModifypassword) this
				.findViewById(R.id.parent_LinearLayout);
		parent_LinearLayout.setBackgroundColor(this.getResources().getColor(
				R.color.main_bk_cyan));
		// 返回按钮
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_modifypassword);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		oldpwd_et=(EditText) findViewById(R.id.oldpwd_et);
		password_et = (EditText) findViewById(R.id.password_et);
		ensurepassword_et = (EditText) findViewById(R.id.ensurepassword_et);
		ishowpassword_cb = (CheckBox) findViewById(R.id.ishowpassword_cb);
		// One checkbox switches all three fields between visible and masked text at once.
		ishowpassword_cb
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// 显示内容，密码可见
							oldpwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
									| InputType.TYPE_CLASS_TEXT); 
							password_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
									| InputType.TYPE_CLASS_TEXT); 
							ensurepassword_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
									| InputType.TYPE_CLASS_TEXT); 
							// Puts the cursor after the last character, so an 8-character entry
							// gets selection 8 and typing continues at the end after the input
							// type changes.
							if (oldpwd_et.isFocusable()) {
								oldpwd_et.setSelection(oldpwd_et.getText().toString().length());
							}
							if (password_et.isFocusable()) {
								password_et.setSelection(password_et.getText().toString()
										.length());
							}
							if (ensurepassword_et.isFocused()) {
								ensurepassword_et.setSelection(ensurepassword_et
										.getText().toString().length());
							}
						} else {
							oldpwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT); 
							password_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);// 隐藏内容，密码不可见
							ensurepassword_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);// 隐藏内容，密码不可见
							if (oldpwd_et.isFocusable()) {
								oldpwd_et.setSelection(oldpwd_et.getText().toString().length());
							}
							if (password_et.isFocusable()) {
								password_et.setSelection(password_et.getText().toString()
										.length());
							}
							if (ensurepassword_et.isFocused()) {
								ensurepassword_et.setSelection(ensurepassword_et
										.getText().toString().length());
							}
						}
					}
				});
		ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked first, so an offline user sees only the network toast
				// and none of the length messages.
				if(!NetCheck.isNetworkConnected(ActivityModifyPassword.this))
				{
					Toast.makeText(ActivityModifyPassword.this, R.string.pleasecheacknet, Toast.LENGTH_SHORT).show();
					return;
				}
				// Passwords shorter than 6 characters are rejected; for example "abc12" (5
				// characters) shows password_tip and sends nothing.
				if (oldpwd_et.getText().toString().isEmpty()||oldpwd_et.getText().toString().length()<6) {
					Toast.makeText(
							ActivityModifyPassword.this,
							getResources().getString(
									R.string.password_tip),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Both new-password fields must meet the same 6-character minimum before they are
				// compared with each other.
				if (password_et.getText().toString().isEmpty()||password_et.getText().toString().length()<6||ensurepassword_et.getText().toString().isEmpty()||ensurepassword_et.getText().toString().length()<6) {
					Toast.makeText(
							ActivityModifyPassword.this,
							getResources().getString(
									R.string.password_tip),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Only a mismatch gets its own message; for example "abcdef" against "abcdeg"
				// shows please_be_sure_newpwd.
				if (!password_et.getText().toString()
						.equals(ensurepassword_et.getText().toString())) {
					Toast.makeText(
							ActivityModifyPassword.this,
							getResources().getString(
									R.string.please_be_sure_newpwd),
							Toast.LENGTH_SHORT).show();
					return;
				}
				String oldpwd=oldpwd_et.getText().toString();
				String pwd=password_et.getText().toString();
                 
				// The user id is turned into a string by concatenation, and the new password is
				// passed before the old one; the reply arrives in modifyPasswordback.
				AppUtils.squid.modifyPassword(AppUtils.token, ""+AppUtils.user_id, pwd, oldpwd, modifyPasswordback);
			}
		});
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// 菜单返回键
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Parses the change-password reply and only posts a message code; all view and toast work
	 * happens later in the handler.
	 */
	HttpCallback modifyPasswordback = new HttpCallback() {

		@Override
		public void excute(String data) {

			L.i("xxx" + data);
			try {
				// 去掉开头的 BOM
				if (data != null && data.startsWith("\ufeff")) {
					data = data.substring(1);
				}

				// 转成JSON
				JSONObject json = new JSONObject(data);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// Code "10000" is treated as success and "20006" as token timeout; any other code,
				// an unparsable body or a missing "code" key all end up as MODIFY_PWD_ERRO.
				if (json.getString("code").equals("10000")) {
                      Message message  =new Message();
                      message.what=MODIFY_PWD_SUCCESS;
                      handler.sendMessage(message);
					
				}else if(json.getString("code").equals("20006"))
				{
					Message message  =new Message();
	                  message.what=TOKEN_TIMEOUT;
	                  handler.sendMessage(message);
					
				} else {
					Message message  =new Message();
	                  message.what=MODIFY_PWD_ERRO;
	                  handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MODIFY_PWD_ERRO);
			}

		}
	};
	/**
	 * Created with no Looper argument, so it runs on the thread that built the activity, and its
	 * cases can touch views and show toasts.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODIFY_PWD_SUCCESS:
				L.i(" fuck  1111");
				// After the change succeeds, the code logs in again with the new password and this
				// device's Android id to get a new token for the changed credentials.
				DeviceIdFactory deviceIdFactory = new DeviceIdFactory(
						getApplicationContext());
				String appid = deviceIdFactory.getAndroidId();
				// The new password is read back from the field, so the field must still hold what
				// was sent in the change request.
				String pwd = password_et.getText().toString();
				AppUtils.squid.Login(user_name, pwd, appid, loginback);

				break;
			case MODIFY_PWD_ERRO:
				L.i(" fuck  222");
				 Toast.makeText(ActivityModifyPassword.this,
				 getResources().getString(R.string.modify_pwd_erro),
				 Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_SUCCESS:
				L.i(" fuck  3333");
				try {
					// msg.obj is the "result" object put there by loginback; a missing key or a
					// user_id that is not numeric throws and is turned into LOGIN_ERROR below.
					JSONObject jsonObject = (JSONObject) msg.obj;
					int user_id = Integer.parseInt(jsonObject
							.getString("user_id"));
					String token = jsonObject.getString("token");

					// 保存login token
					AppUtils.databaseManager.saveOperateinfo("user_pwd",
							user_name, "");// 保存当前登录
					AppUtils.databaseManager.saveUserinfomation(user_id,
							user_name, "", "");
					// The new credentials are written to preferences and then mirrored in the
					// static AppUtils fields, so later requests in this process use the new token
					// straight away.
					SharedPreferences mSharedPreferences = getSharedPreferences(
							getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putInt("user_id", user_id);
					editor.putString("token", token);
					editor.putString("user_name", user_name);
					editor.putString("pwd", password_et.getText().toString());
					editor.commit();
					AppUtils.token=token;
					AppUtils.user_id=user_id;
					Toast.makeText(ActivityModifyPassword.this,
							getResources().getString(R.string.modify_pwd_success),
							Toast.LENGTH_SHORT).show();
					ActivityModifyPassword.this.finish();

				} catch (Exception e) {
					e.printStackTrace();
					// A failure while saving is reported through the same LOGIN_ERROR path as a
					// rejected login.
					handler.sendEmptyMessage(LOGIN_ERROR);
				}
				break;
			case LOGIN_ERROR:
				L.i(" fuck  4444");
				// 清除用户信息
				SharedPreferences mSharedPreferences = getSharedPreferences(
						getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				// Only user_id (set to 0) and email are reset here; the stored token, user_name
				// and pwd entries stay as they were.
				editor.putInt("user_id", 0);
				editor.putString("email", "");
				editor.commit();

				Toast.makeText(ActivityModifyPassword.this,
						getResources().getString(R.string.modify_pwd_erro),
						Toast.LENGTH_SHORT).show();
				break;
				
			case TOKEN_TIMEOUT:
				// The password change itself is not retried here; recovery is left entirely to
				// tokenReGet.
				appUtils.tokenReGet(ActivityModifyPassword.this);// token过期,重新获取token并登陆
				break;
			}

			// The base handler is called for every message once the switch has finished.
			super.handleMessage(msg);
		}

	};
	/**
	 * Uses the same BOM and code handling as modifyPasswordback, but only the success case carries
	 * a payload: the "result" object that LOGIN_SUCCESS needs.
	 */
	HttpCallback loginback = new HttpCallback() {

		@Override
		public void excute(String data) {

			try {
				// 去掉开头的 BOM
				if (data != null && data.startsWith("\ufeff")) {
					data = data.substring(1);
				}

				// 转成JSON
				JSONObject json = new JSONObject(data);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000")) {
					JSONObject jsonObject = json.getJSONObject("result");
					Message message = new Message();
					message.what = LOGIN_SUCCESS;
					message.obj = jsonObject;
					handler.sendMessage(message);
				}else if(json.getString("code").equals("20006"))
				{
					Message message  =new Message();
	                  message.what=TOKEN_TIMEOUT;
	                  handler.sendMessage(message);
					
				} else {
					Message message = new Message();
					message.what = LOGIN_ERROR;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(LOGIN_ERROR);
			}

		}
	};
}
