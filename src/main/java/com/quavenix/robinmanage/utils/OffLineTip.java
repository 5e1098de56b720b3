/*
 * Shows a device-offline toast once both the LAN and the WAN checks have reported the watched
 * device offline. Callers set lanOfflineFlag or wanOfflineFlag to 1 and then call judgeOffline,
 * and initData clears both flags. The toast is posted through a handler on the main looper.
 */
package com.quavenix.robinmanage.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quavenix.robinmanage.R;

public class OffLineTip {

	public int lanOfflineFlag = 0;
	public int wanOfflineFlag = 0;
	public String deviceId;
	private Context context;
	public OffLineTip(Context context){
		this.context = context;
	}
	
	public  void initData(){
		lanOfflineFlag = 0;
		wanOfflineFlag = 0;	
	}
	
	public void judgeOffline(String deviceId,final Context context){
		L.i("   ###########    lanOfflineFlag = "+lanOfflineFlag +", wanOfflineFlag = "+wanOfflineFlag);
		// The id passed in must equal the public deviceId field; if that field was never set,
		// nothing happens.
		if(this.deviceId != null && deviceId != null && this.deviceId.equals(deviceId)){
			if(lanOfflineFlag == 1 && wanOfflineFlag == 1){
				L.i("   ###########    judgeOffline  ");
				new Thread(new Runnable(){

					@Override
					public void run() {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);				
					}

				}).start();
			}
		}
	}
	
	/**
	 * Bound to the application's main looper so the toast shows on the UI thread, which means
	 * AppUtils.appUtils must exist when an OffLineTip is constructed.
	 */
	private Handler handler = new Handler(AppUtils.appUtils.getMainLooper()){
		public void handleMessage(Message msg) { 	

			switch (msg.what){
			case 1:

				Toast.makeText(context, context.getResources().getString(R.string.device_offline_tip), Toast.LENGTH_SHORT).show();
				break;
			default:

				break;
			}
		}
	};
}
