/*
 * Screen that shows the installed app version and the stored user name, with rows for checking
 * updates, changing the password and logging out. The update row asks Squid for the latest
 * version. Its callback parses the reply and posts a message to handler, which on the UI thread
 * either offers a download dialog or shows a toast. Logging out asks for confirmation, clears the
 * saved user_id and email, opens the login screen, and finishes both this screen and the device
 * list.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.iceberg.L;
import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.update.AppUpdate;
import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.utils.AppUtils;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class ActivityAbout extends Activity implements View.OnClickListener  {


	private RelativeLayout backBtn;
	private TextView activity_title_tv;
	private Animation operatingAnim;
	private AppUtils appUtils;
	Calendar mCalendar;
	private TextView appver_TextView;
	private TextView username_TextView;
	private RelativeLayout about_update_RelativeLayout;
	private RelativeLayout about_pwd_RelativeLayout;
	private RelativeLayout about_exit_RelativeLayout;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Button logout_btn;
	private Button repassword_btn;
	private Button checkver_btn;
	private double lastSingle = 0;
	private long lasttimestamp = 0;
	/**
	 * Message codes sent by getappversionback and dispatched in handler.
	 */
	private final int GET_APPVERSION_SUCCESS = 0;
	private final int GET_APPVERSION_FAIL = 1;
	private final int TOKEN_ERRO = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The application object keeps a list of open activities; this screen adds itself here and
		// removes itself in onDestroy.
		appUtils = ((AppUtils)getApplication());
		appUtils.addActivity(this);
		initui();
	}



	@Override
	protected void onDestroy() {
		appUtils.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}



	private void initui(){
		LinearLayout parent_LinearLayout = (LinearLayout)findViewById(R.id.parent_LinearLayout);
		parent_LinearLayout.setBackgroundColor(getResources().getColor(R.color.main_bk_cyan));
		appver_TextView = (TextView)findViewById(R.id.appver_TextView);
		// Shown as a float, so versionName "1.2" appears as 1.2, and a package that cannot be
		// found shows 0.0.
		float ver = getVerCode();
		appver_TextView.setText(getResources().getString(R.string.now_app_ver)+ver);
		backBtn = (RelativeLayout)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		username_TextView = (TextView)findViewById(R.id.username_TextView);

		// The user name comes from the package-named preferences file; if the entry is absent,
		// only the label is shown.
		SharedPreferences mPerferences = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE);
		String usernamString = getResources().getString(R.string.now_username) +" "
				+ mPerferences.getString("user_name","");
		username_TextView.setText(usernamString);

		activity_title_tv = (TextView)findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_about);

		about_update_RelativeLayout = (RelativeLayout)findViewById(R.id.about_update_RelativeLayout);
		about_pwd_RelativeLayout = (RelativeLayout)findViewById(R.id.about_pwd_RelativeLayout);
		about_exit_RelativeLayout = (RelativeLayout)findViewById(R.id.about_exit_RelativeLayout);

		about_update_RelativeLayout.setOnClickListener(this);
		about_pwd_RelativeLayout.setOnClickListener(this);
		about_exit_RelativeLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_update_RelativeLayout:
			// Asynchronous: the result arrives in getappversionback, not here.
			AppUtils.squid.getAppVersion(getappversionback);
			break;
		case R.id.about_pwd_RelativeLayout:

			Intent mIntent = new Intent(ActivityAbout.this,ActivityModifyPassword.class);
			startActivity(mIntent);

			break;
		case R.id.about_exit_RelativeLayout:
			logoutTip();
			break;
		default:
			break;
		}
	}

	/**
	 * Offers the download when the server version is higher than the installed one; for example,
	 * server "1.3" against installed 1.2 opens the dialog. If any field fails to parse, newVerCode
	 * stays 0, so the installed version wins and the user sees the up-to-date toast.
	 */
	private void judgeupdate(JSONObject json){
		if(json !=null){
			float newVerCode=0;
			String desc = "";
			
			try {
				newVerCode = Float.parseFloat(json.getString("ver"));
				// Kept in the url field because the dialog's click listener reads it later.
				url= json.getString("androidpath");		
				desc= json.getString("desc");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			float vercode = getVerCode();
			
			L.i("jordan fuck you newVerCode = "+newVerCode +", vercode = "+vercode);
			if( newVerCode > vercode ){
				StringBuffer sb = new StringBuffer();
				sb.append(desc);
				Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.find_new_ver))//设置标题
				.setMessage(sb.toString())
				.setIcon(R.drawable.ic_launcher)//设置图标
				.setNegativeButton(getResources().getString(R.string.update_after), null) //设置取消
				.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {//设置确定
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String update_savepath = AppConfig.APKFILE_PATH;
						String update_savename = "robinwatchmangage_update.apk";
						final AppUpdate appUpdate = new AppUpdate(ActivityAbout.this);
						// Falls back to internal storage when external storage is not mounted.
						update_savepath = getPath(update_savepath);
						appUpdate.setNEWParam(url, update_savepath, update_savename);
						appUpdate.startDownload();
					}
				}).create();//创建
				dialog.show();
			}else{
				Toast.makeText(this,  getResources().getString(R.string.now_is_new_ver), Toast.LENGTH_SHORT).show();
			}
		}
	}
	private String url = "";
	/**
	 * Returns path, creating its directories first, when external storage is mounted; otherwise it
	 * returns the app's internal files directory and ignores path.
	 */
	private String getPath(String path) {
		String dirPath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			dirPath = path;
		} else {
			dirPath = this.getFilesDir().getPath();
		}
		return dirPath;
	}


	/**
	 * Parses versionName as a float so it can be compared numerically with the server's ver; if
	 * the package lookup fails the result is 0.
	 */
	public float getVerCode() {
		
		 float verCode = 0;
		 try {
			verCode = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 
		 return verCode;
	}

	private void logoutTip(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAbout.this);
		// Below API level 14 the default dialog theme is used; otherwise the Holo light theme is
		// used.
		if(Integer.parseInt(Build.VERSION.SDK)<14){
			builder = new AlertDialog.Builder(ActivityAbout.this);			
		}else{
			builder = new AlertDialog.Builder(ActivityAbout.this, AlertDialog.THEME_HOLO_LIGHT);
		}
		builder.setTitle(R.string.warning)
		.setMessage(getResources().getString(R.string.logout_tip))
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton(getResources().getString(R.string.be_sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				logout();
			}
		})
		.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();

		builder.show();
	}

	/**
	 * Clears the stored session by writing user_id 0 and an empty email, then starts the login
	 * screen before finishing the device list and this activity.
	 */
	private void logout(){
		SharedPreferences settings = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("user_id", 0);
		editor.putString("email", "");
		editor.commit();

		startActivity(new Intent(ActivityAbout.this,ActivityLogin.class));
		// Also finishes the device list screen held by AppUtils, so both screens leave the back
		// stack.
		appUtils.activityMyDevice.finish();
		finish();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Parses the version reply and forwards it to handler: code "10000" sends the result object,
	 * "20005" triggers the token-error case, and any other code shows the failure toast. A reply
	 * that is not valid JSON or lacks code is only logged, and the user sees nothing.
	 */
	HttpCallback getappversionback = new HttpCallback() {

		@Override
		public void excute(String result) {
			L.i("xxx"+result);

			JSONObject json;

			try {
				// A leading U+FEFF byte-order mark is dropped before parsing.
				if(result != null){
					if(result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
				}
				json = new JSONObject(result);
				if(json.getString("code").equals("10000")){
                JSONObject jsonresult = json.getJSONObject("result");
                Message msg = new Message();
                msg.what = GET_APPVERSION_SUCCESS;
                msg.obj = jsonresult;
                handler.sendMessage(msg);
				}else if(json.getString("code").equals("20005")){
					Message message = new Message();
					message.what = TOKEN_ERRO;
					handler.sendMessage(message);	
				}else{
                Message msg = new Message();
                msg.what = GET_APPVERSION_FAIL;
                handler.sendMessage(msg);	
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}         
	};

	/**
	 * Created with the no-argument constructor on the thread that constructs the activity, so
	 * handleMessage runs on the main thread, where dialogs and toasts may be shown.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_APPVERSION_SUCCESS:
				JSONObject json = (JSONObject)msg.obj;
				judgeupdate(json);
				break;
			case GET_APPVERSION_FAIL:
				Toast.makeText(ActivityAbout.this,  getResources().getString(R.string.get_ver_erro), Toast.LENGTH_SHORT).show();
				break;
			case TOKEN_ERRO:
				// Token failures are handed to AppUtils, with this activity passed as the context.
				appUtils.tokenErroTip(ActivityAbout.this);
				break;
			default:
				break;
			}
		}
	};


}
