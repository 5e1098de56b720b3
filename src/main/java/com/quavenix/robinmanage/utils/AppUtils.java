/*
 * Application subclass that keeps app-wide state in static fields: the Squid client, the database
 * manager, and the login token and user id read from shared preferences at startup. It tracks open
 * activities so they can all be finished together, refreshes LAN data when connectivity changes,
 * and counts LAN offline strikes per device. Token upkeep runs from judgeTokenFiveMinute through
 * tokenReGet to a Squid login. Each HTTP callback posts a message to the handler, which saves the
 * new token to preferences, the database and the static fields. tokenErroTip offers logout or a
 * relogin that goes through loginback to the same handler.
 */
package com.quavenix.robinmanage.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DBHelper;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.view.ActivityLogin;
import com.quavenix.robinmanage.view.ActivityMyDevice;
import com.quavenix.robinmanage.view.FragmentActivityManageLight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

//APP变量定义向此处汇总
public class AppUtils extends Application{
	
	/**
	 * Mirrors the "token" preference; starts as "" when none is saved, and is replaced on each
	 * successful login or token refetch.
	 */
	public static String token;
	/**
	 * Zero means no logged-in user; judgeTokenFiveMinute returns false straight away in that case,
	 * and logout writes 0 back to preferences.
	 */
	public static int user_id=0;
	
	public static Squid squid;
	
	//数据库
	private DBHelper dbhelper;
	
	public static DatabaseManager databaseManager;
	
	/**
	 * Set in onCreate so that code without a Context can reach this instance.
	 */
	public static AppUtils appUtils;
	
	//记录已添加的activity
	private List<Activity> activityList;
	
	private AlertDialog.Builder builder;
	
	/**
	 * Stays true from when the offline dialog is built until one of its buttons is pressed, so
	 * repeated tokenErroTip calls do not stack dialogs.
	 */
	private boolean is_show=false;
	
	/**
	 * Context handed to tokenErroTip; the LOGIN_SUCCESS and LOGIN_ERROR branches use it for
	 * toasts, preferences and starting the login screen.
	 */
	private Context context;
	
	/**
	 * Context handed to tokenReGet; TOKEN_REGET_SUCCESS and TOKEN_REGET_TIMEOUT read it.
	 */
	private Context regetTokencontext;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Set by the relogin button so that LOGIN_SUCCESS knows to broadcast RELOGIN_NOTICE once, then
	 * cleared.
	 */
	private boolean isClickRelogin=false;
	
	private static final int LOGIN_SUCCESS=3;
	private static final int LOGIN_ERROR=4;
	private static final int TOKEN_REGET_SUCCESS=5;
	private static final int TOKEN_REGET_TIMEOUT=6;
	
	public static int updateLanInfo=0;
	
	public static String myip;
	
	public static long deviceCtlTime=0;
	
	public static OffLineTip offLineTip;
	
	public static Map<String,String> deviceoffLanmap;
	
	public static boolean isForeground=false;
	
	//网络状态变化监听
	private ConnectionChangeReceiver connectreceive;
	
	//时间 控制token重新获取
	public long getTokenTime=0;
	
	//token判断回调
	private TokenJudgeCallback tokenJudgeCallback;
	
	public ActivityMyDevice activityMyDevice;
	
	public FragmentActivityManageLight fragmentActivityManageLight;
	
	public ActivityLogin activityLogin;
	
	@Override
    public void onCreate() {
        super.onCreate();  
        
        // Squid is built first because InitNetAddress configures it and the receiver and LAN
        // refresh pass it on.
        squid = new Squid();
        
        dbhelper=new DBHelper(this);
        // DatabaseManager must be initialised with the helper before getInstance, and before
        // anything reads databaseManager.
        DatabaseManager.initializeInstance(dbhelper);
        databaseManager=DatabaseManager.getInstance();
		
        SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        
		token = settings.getString("token", "");
		user_id = settings.getInt("user_id", 0);
		
		//初始化网络方式
		int netaddress=settings.getInt("netaddress",-1);
		InitNetAddress(netaddress);
		
		activityList=new ArrayList();
		
		appUtils=this;
		
		//获取本地IP
		getMyip();
		
		connectreceive=new ConnectionChangeReceiver();
		// Registered for the life of the application process; each connectivity broadcast can
		// trigger a LAN refresh.
		registerReceiver(connectreceive, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
    }

/**
 * Stores "0" rather than removing the key, so judgeDeviceoffLanmap then takes the numeric branch
 * and needs three calls to return true.
 */
public void reSetDeviceoffLanmap(String deviceId)
{
	if(deviceoffLanmap==null)
	{
		deviceoffLanmap=new HashMap();
		
	}
	deviceoffLanmap.put(deviceId, "0");
}
//设备局域网离线计数，计数达到2时返回true
public boolean judgeDeviceoffLanmap(String deviceId)
{
	// Trace for a new device: the first call stores "1" and returns false, the second raises it to
	// "2" and returns false, and the third finds 2 and returns true. Further calls keep returning
	// true until reSetDeviceoffLanmap.
	boolean resultData=false;
	if(deviceoffLanmap==null)
	{
		deviceoffLanmap=new HashMap();
		deviceoffLanmap.put(deviceId, "1");
	}
	else
	{
		String result=deviceoffLanmap.get(deviceId);
		if(result==null||result.isEmpty())
		{
			deviceoffLanmap.put(deviceId, "1");
			
		}
		else
		{
			// Only the numeric strings written by this class are stored, so the parse succeeds.
			int reslutInt=Integer.valueOf(result);
			
			if((reslutInt)>=2)
			{
				resultData=true;
				
			}
			else
			{
				reslutInt++;
				deviceoffLanmap.put(deviceId, reslutInt+"");
			}	
		
		
		}
	}
	return resultData;
}

private void getMyip()
{
	WifiManager wifiManager =  (WifiManager) getSystemService(WIFI_SERVICE);
	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	//得到IP地址
	int ipAddress = wifiInfo.getIpAddress();
	// Read at startup and again on each connect event, whose LAN refresh uses it.
	myip = intToIp(ipAddress);
}

private String intToIp(int i)
{
    return ( i & 0xFF)+"."+((i >> 8 ) & 0xFF)+"."+((i >> 16 ) & 0xFF)+"."+( i >> 24 & 0xFF);
}
//更新局域网络数据
public void upDateLanInfo()
{
	LanCtlSystem lanCtlSystem=new LanCtlSystem();
	// Uses the IP cached in myip, which is refreshed only at startup and on connect events, not
	// here.
	lanCtlSystem.updateLanInfo(myip,squid, databaseManager, user_id, 1);
}

//更新局域网络数据并设置离线提示
public void upDateLanInfoAndSetOfflineTip(OffLineTip tip,String deviceMac)
{
	LanCtlSystem lanCtlSystem=new LanCtlSystem();
	lanCtlSystem.updateLanInfo(myip,squid, databaseManager, user_id, 1);
	// The offline tip is registered after the update call has been issued, with the application
	// context rather than an activity.
	lanCtlSystem.setOffLineTip(tip, deviceMac,getApplicationContext());
}

private void InitNetAddress(int address)
{
	squid.setNet(1);
	
}


/**
 * True only when a running process has exactly the package name and foreground importance. A null
 * process list counts as background.
 */
public boolean isAppOnForeground() 
{
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
                return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName.equals(packageName)
                                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                }
        }

        return false;
}

/**
* 将当前Activity推入栈中
*
* @param activity
*            当前Activity
*/
public void addActivity(Activity activity)
{		
	// No duplicate check: adding the same activity twice stores it twice. List.remove then drops
	// one occurrence per call.
	activityList.add(activity);		
}

/**
* 将当前Activity移除栈
*
* @param activity
*            当前Activity
*/
public void removeActivity(Activity activity)
{		
	activityList.remove(activity);

}
/**
*
* 结束所有Activity
*
*/
public void finishAllActivity()
{
	// Finishes every tracked activity but leaves them in the list.
	for (Activity activity : activityList)
	{
		if (null != activity)
		{
			activity.finish();

		}

	}
	
}
	
	public class ConnectionChangeReceiver extends BroadcastReceiver
	{
		public ConnectionChangeReceiver()
		{
			
		}
		@Override
	 	public void onReceive(Context context, Intent intent) 
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// When a mobile NetworkInfo exists, either mobile or Wi-Fi being connected counts as
			// connected. Otherwise only the Wi-Fi state decides.
			if(mobNetInfo!=null)
			{
				if(!mobNetInfo.isConnected()&&!wifiNetInfo.isConnected())
				{
					L.i("mob net close!!");
				}
				else
				{
					
					L.i("mob net connected!!");	
					refreshLan();
				}
			}
			//直接判断wifi
			else
			{
				if(!wifiNetInfo.isConnected())
				{
					L.i("wifi net close!!");
				}
				else
				{
					
					L.i("wifi net connected!!");	
					refreshLan();
				}
			}
	 }
		private void refreshLan()
		{
			// The IP is read again before the update, because a new connection may have a new
			// address.
			getMyip();
			LanCtlSystem lanCtlSystem=new LanCtlSystem();
			lanCtlSystem.updateLanInfo(myip,squid, databaseManager, user_id, 1);
		}
	}
	

	HttpCallback tokenReGetback = new HttpCallback()
	{
		public void excute(String result)
		{
			try {
				JSONObject json = new JSONObject(result);
			
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// "10000" runs a pending tokenJudgeCallback. Any other code, or an answer that
				// does not parse, ends like "12580" in the network error tip.
				if (json.getString("code").equals("10000"))
				{
					JSONObject jsonObject = json.getJSONObject("result");
					
					Message message = new Message();
					message.what = TOKEN_REGET_SUCCESS;
					message.obj = jsonObject;
					handler.sendMessage(message);
					
				} 
				else
				{
					Message message = new Message();
					message.what = TOKEN_REGET_TIMEOUT;
					handler.sendMessage(message);
				}				
			
			}
			catch (Exception e)
			{

				// A reply that does not parse is treated the same as a non-"10000" code, so a
				// pending caller still gets the network error toast.
				e.printStackTrace();
				handler.sendEmptyMessage(TOKEN_REGET_TIMEOUT);
			}
		}
	};
	
	
	HttpCallback loginback = new HttpCallback()
	{
		public void excute(String result)
		{
			try {

				// The wait dialog is closed before parsing, so it also goes away when the reply is
				// bad. A parse failure sends no message, though, so no error toast or logout
				// follows.
				if(progressDialog!=null&&progressDialog.isShowing())
				{
					progressDialog.cancel();
				}
				JSONObject json = new JSONObject(result);
			
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				if (json.getString("code").equals("10000"))
				{
					JSONObject jsonObject = json.getJSONObject("result");
					
					Message message = new Message();
					message.what = LOGIN_SUCCESS;
					message.obj = jsonObject;
					handler.sendMessage(message);
					
				} 
				else
				{
					Message message = new Message();
					message.what = LOGIN_ERROR;
					handler.sendMessage(message);
				}				
			}
			catch (Exception e)
			{

				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Created while the Application is constructed, so it is bound to the main looper. The HTTP
	 * callbacks hand their results here, so toasts, dialogs and activity starts run on the UI
	 * thread.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			
			switch (msg.what)
			{
				
				case LOGIN_SUCCESS:
				try {
						//登录成功就保存帐号密码：
						JSONObject jsonObject = (JSONObject) msg.obj;

						// The server sends user_id as a string; a non-numeric value throws and the
						// whole branch is skipped, leaving the old token in place.
						int user_id = Integer.parseInt(jsonObject.getString("user_id"));
						String token = jsonObject.getString("token");
						
						SharedPreferences settings = getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);			
						//保存用户信息
						
						String user_name=settings.getString("user_name", "");
						// The name and password are not taken from the reply. The stored ones are
						// read and written back with the new id and token.
						String pwd=settings.getString("pwd", "");
						
						databaseManager.saveOperateinfo("user_pwd", user_name, "");
						
						databaseManager.saveUserinfomation(user_id,user_name, "","");
						
						SharedPreferences.Editor editor = settings.edit();	
						
						editor.putInt("user_id", user_id);	
						editor.putString("token", token);
						editor.putString("user_name", user_name);	
						editor.putString("pwd", pwd);
						
						editor.commit();	
						// The static fields are updated only after commit, so preferences and
						// memory agree once this line runs.
						AppUtils.token=token;
						AppUtils.user_id=user_id;
					
						
						Toast.makeText(context, context.getResources().getString(R.string.login_success),Toast.LENGTH_SHORT).show();
						
						// Records the moment the token was fetched; judgeTokenFiveMinute measures
						// the token's age from this stored time.
						saveTokenTime();
						
					if(isClickRelogin)
					{
						isClickRelogin=false;
						Intent mIntent = new Intent("RELOGIN_NOTICE");				 
						 appUtils.sendBroadcast(mIntent);
					}
					
				
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
					break;
				case LOGIN_ERROR:
					
					Toast.makeText(context,  context.getResources().getString(R.string.loginerron), Toast.LENGTH_SHORT).show();
					SharedPreferences settings = getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("user_id", 0);
					editor.putString("email", "");
					editor.commit();
					// Started from the application with FLAG_ACTIVITY_NEW_TASK, since the context
					// may not be an activity. All tracked activities are then finished, leaving
					// the login screen.
					startActivity(new Intent(context, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					finishAllActivity();
					break;
				case TOKEN_REGET_SUCCESS:
					try {

						//登录成功就保存帐号密码：
							JSONObject jsonObject = (JSONObject) msg.obj;

							int user_id = Integer.parseInt(jsonObject.getString("user_id"));
							String token = jsonObject.getString("token");
							
							// Same save sequence as LOGIN_SUCCESS, but it uses the context from
							// tokenReGet, shows no toast, and ends by running the waiting
							// callback.
							SharedPreferences settings2 = getSharedPreferences(regetTokencontext.getPackageName(), regetTokencontext.MODE_PRIVATE);			
							//保存用户信息
							
							String user_name=settings2.getString("user_name", "");
							String pwd=settings2.getString("pwd", "");
							
							databaseManager.saveOperateinfo("user_pwd", user_name, "");
							
							databaseManager.saveUserinfomation(user_id,user_name, "","");
							
							SharedPreferences.Editor editor2 = settings2.edit();	
							
							editor2.putInt("user_id", user_id);	
							editor2.putString("token", token);
							editor2.putString("user_name", user_name);	
							editor2.putString("pwd", pwd);
							
							editor2.commit();	
							AppUtils.token=token;
							AppUtils.user_id=user_id;
							saveTokenTime();
							// The callback is set only when judgeTokenFiveMinute found the token
							// at least 59 minutes old and held the callback back. Otherwise it has
							// already run and been nulled.
							if(tokenJudgeCallback!=null)
							{
								tokenJudgeCallback.excute();
							}
					
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case TOKEN_REGET_TIMEOUT:
					// Toasts only when a callback is waiting and tokenReGet has supplied a
					// context.
					if(tokenJudgeCallback!=null&&regetTokencontext!=null)
					{
						Toast.makeText(regetTokencontext,regetTokencontext.getResources().getString(R.string.net_erro),Toast.LENGTH_SHORT).show();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	* 保存token时间
	*/
	public void saveTokenTime()
	{
		databaseManager.saveTokenTime(user_id,System.currentTimeMillis());
		
	}
	//判断当前token是否过期
	public boolean judgeTokenFiveMinute(final Context mcontext,TokenJudgeCallback instance)
	{
		tokenJudgeCallback=instance;
		
		if(user_id==0)
		{
			return false;
		}
		long last_timevalue=databaseManager.getTokenTime(user_id);
		// Thresholds trace: an age under 55 min (3,300,000 ms) runs the callback now and returns
		// false. From 55 min up to 59 min (3,540,000 ms), it runs the callback, refetches in the
		// background and returns false. From 59 min on, it keeps the callback for
		// TOKEN_REGET_SUCCESS, refetches at once and returns true.
		long one_hour_data=3600*1000;
		long five_minute_data=300*1000;
		boolean result=false;
		long dis_time=System.currentTimeMillis()-last_timevalue;
		if(dis_time>=one_hour_data-60*1000)
		{
			result=true;
		}
		if(!result&&instance!=null)
		{
			instance.excute();
			// Cleared after running so that a later TOKEN_REGET_SUCCESS does not run it a second
			// time.
			tokenJudgeCallback=null;
		}
		if(dis_time>one_hour_data-five_minute_data)
		{
			if(result)
			{
				tokenReGet(mcontext);
			}
			else
			{
				new Thread(new Runnable(){
					public void run()
					{
					 	try
					   	{
					   		// The early refetch is pushed to a worker thread after an 80 ms pause.
					   		// The caller's action, already started above, proceeds with the
					   		// still-valid token.
					   		Thread.sleep(80);
						 	tokenReGet(mcontext);
					   	}
				     	catch(Exception e)
				    	{
					   		e.printStackTrace();
				    	}
					 }
				}).start();
			}
			
		}
		
		
		return result;
	}
	
	
	public void tokenReGet(Context mcontext)
	{
		// Calls within 1500 ms of the previous attempt are dropped. The stamp is taken before the
		// credential check, so a call without credentials also starts the window.
		if(System.currentTimeMillis()-getTokenTime<1500)
		{
			return;
		}
		getTokenTime=System.currentTimeMillis();
		this.regetTokencontext=mcontext;
		SharedPreferences settings = getSharedPreferences(regetTokencontext.getPackageName(), regetTokencontext.MODE_PRIVATE);			
		String name=settings.getString("user_name", "");
		String pwd=settings.getString("pwd", "");
		DeviceIdFactory deviceIdFactory=new DeviceIdFactory(getApplicationContext());
		String appid=deviceIdFactory.getAndroidId();
		// Without a saved name and password no login is attempted. No message is posted, so a
		// waiting callback is neither run nor told of an error.
		if(name==null||name.isEmpty()||pwd==null||pwd.isEmpty())
		{
			return;
		}
		squid.Login(name, pwd, appid, tokenReGetback);
	}
	public void tokenErroTip(final Context mcontext)
	{
		this.context=mcontext;
		// Does nothing while a dialog from an earlier call is still open.
		if(builder != null&&is_show)
		{
			L.i("tokenErroDialog != null && tokenErroDialog.ishowing");
		}
		else
		{
			is_show = true;
			builder = new AlertDialog.Builder(this);
			// Before Ice Cream Sandwich the builder is made without the Holo light theme argument.
			if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				builder =  new AlertDialog.Builder(context);
			}
			else
			{
				builder =  new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
			}
			// Not cancelable, so the user must choose logout or relogin; both choices reset
			// is_show.
			builder.setTitle(context.getResources().getString(R.string.offline_tip)).setCancelable(false).setMessage(context.getResources().getString(R.string.offline_message))
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(context.getResources().getString(R.string.logout), new DialogInterface.OnClickListener()
			{  
			@Override
			public void onClick(DialogInterface dialog, int which)
			{  
				SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Logging out clears user_id and email, but the token, name and password stay in
				// preferences.
				editor.putInt("user_id", 0);
				editor.putString("email", "");
				editor.commit();
				
				startActivity(new Intent(context, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				
				finishAllActivity();
				
				is_show = false;
			}
			}).setNegativeButton(context.getResources().getString(R.string.relogin), new DialogInterface.OnClickListener()
			{  
			@Override
			public void onClick(DialogInterface dialog, int which)
			{  
				// The progress dialog stays open until loginback cancels it when the reply
				// arrives.
				progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.login_wait_message));
        		SharedPreferences settings = getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);			
        		String name=settings.getString("user_name", "");
        		String pwd=settings.getString("pwd", "");
        		DeviceIdFactory deviceIdFactory=new DeviceIdFactory(getApplicationContext());
        		String appid=deviceIdFactory.getAndroidId();
        		squid.Login(name, pwd, appid, loginback);
        		
        		is_show = false;
        		// Marks this login as a relogin, so LOGIN_SUCCESS broadcasts RELOGIN_NOTICE.
        		isClickRelogin=true;
			}
			}).create();
			builder.show();
		}
	}

}
