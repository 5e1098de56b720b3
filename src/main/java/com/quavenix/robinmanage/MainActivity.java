/*
 * Splash screen that decides where the app starts. onCreate goes full-screen and shows the layout.
 * It has the application object check the stored token, and makes the APK download folder when
 * external storage is mounted. It then compares the version code saved in shared preferences with
 * the installed one. On a first launch or after an update it saves the new code; on Android 4.0 or
 * later, a background thread then waits one second and posts to handler, which opens the login or
 * device screen and finishes. Otherwise it goes straight to login.
 */
package com.quavenix.robinmanage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.view.ActivityLogin;
import com.quavenix.robinmanage.view.ActivityMyDevice;

import java.io.File;

public class MainActivity extends Activity {
     
	private ImageView welcome_img;
    private final int HIDE_WELCOME_IMG = 0x00;
	
    private AppUtils appUtils;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        
        // The cast requires AppUtils to be the application class; if it is not, this throws
        // ClassCastException.
        appUtils = (AppUtils) getApplication();
        appUtils.judgeTokenFiveMinute(this,null);
        initdata();
        initui(); 
   }
    
   
   private void initdata(){
	   // The folder is made only when external storage is mounted; otherwise nothing is made and
	   // nothing is reported.
	   if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File mCacheDir = new File(AppConfig.APKFILE_PATH );
			if (!mCacheDir.exists()) {
				mCacheDir.mkdirs();
			}
		}
   }
    
   /**
    * Returns the installed versionCode, or -1 if the package lookup fails.
    */
   private int getVerCode(){  
       int ver = -1;  
       try {  
           ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;  
       } catch (PackageManager.NameNotFoundException e) {  
           e.printStackTrace();  
       }  
       return ver;  
   } 
    
	
	private void initui(){
		
		SharedPreferences settings = getSharedPreferences(getPackageName(),0);
		// 0 is the default when no code was saved yet. Example: saved 3, installed 4, so the
		// welcome path runs and 4 is saved; the next launch reads 4, it matches, and the app goes
		// to login at once.
		int app_version = settings.getInt("APP_VERSION", 0);
		//第一次启动时获取版本号,或者更新后的第一次启动
		if(app_version==0 || app_version != getVerCode()){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("APP_VERSION", getVerCode());
			// commit writes synchronously, so the new code is stored before any screen change.
			editor.commit();
			//对应欢迎图片辍
			 welcome_img = (ImageView)findViewById(R.id.img);
			 //对版本进行过滤
			if( Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				//低于4.0时只提示不支持
				Toast.makeText(MainActivity.this,getResources().getString(R.string.not_support_ver_tip), Toast.LENGTH_SHORT).show();
			}else{
				//停留1秒后进入应用界面
				new Thread(){
					@Override
					public void run() {
						try {
							// The wait runs off the main thread so the UI is not blocked. Below
							// Android 4.0 this thread is never started, and the splash stays with
							// only the toast.
							sleep(1000);

							Message msg = new Message();
							msg.what = HIDE_WELCOME_IMG;
							handler.sendMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
					}
				}.start();
			}
		}else{
			//非首次启动时直接跳转到登录界面
			startActivity(new Intent(MainActivity.this,ActivityLogin.class));
			// This branch opens login whatever IS_SERVE_VERSION says; only the welcome path checks
			// it.
			finish();
		}
		
	}
	
	/**
	 * The handler is created as a field while the activity is built on the main thread, so its
	 * messages are handled on the main looper.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_WELCOME_IMG://欢迎界面结束，进入下一界面
				// The server build starts at login; the other build opens ActivityMyDevice
				// directly.
				if(AppConfig.IS_SERVE_VERSION){
					startActivity(new Intent(MainActivity.this,ActivityLogin.class));
				}else{
					startActivity(new Intent(MainActivity.this,ActivityMyDevice.class));
				}
				// finish removes the splash, so Back does not return to it.
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

}
