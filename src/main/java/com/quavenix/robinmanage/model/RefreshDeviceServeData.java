/*
 * Polls the server for the device list on a background thread, with the gap between requests
 * growing through a fixed schedule of seconds and settling at the last one. startRun stores the
 * context and callback and starts at most one Mrunnable. Each loop pass sleeps one second and
 * bumps a seconds counter; once the counter reaches the current gap, a request goes out through a
 * token check and the schedule advances. Once the gap is above five seconds, isSpecialTime checks
 * fixed clock minutes, device countdowns and device on/off clocks, and a hit drops the gap back to
 * three seconds.
 */
package com.quavenix.robinmanage.model;

import android.content.Context;

import com.quavenix.iceberg.L;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import www.robinwatch.squid.network.HttpCallback;

public class RefreshDeviceServeData {
	/**
	 * Seconds since the last request: bumped once per one-second loop pass and zeroed after each
	 * request.
	 */
	private int count;
	/**
	 * Index into nodeTimeList for the current gap; it stops at the last index, so polling settles
	 * at one request every 20 seconds.
	 */
	private int nodeCount;
	private Mrunnable mrunnable=null;
	private Context context;
	private HttpCallback cb;
	public String dev_id;
	/**
	 * Gaps in seconds: the first request goes at once, then after 3, 5, 10 and 15 seconds, then
	 * every 20.
	 */
	private static  List<Integer> nodeTimeList = new ArrayList<Integer>();
	static{
		nodeTimeList.add(0);
		nodeTimeList.add(3);
		nodeTimeList.add(5);
		nodeTimeList.add(10);
		nodeTimeList.add(15);
		nodeTimeList.add(20);
	 }
	private boolean isRun = true;
    public RefreshDeviceServeData(){
    	count = 0;
    	nodeCount = 0;
    }
    
    /**
     * Makes the next request come three seconds after this call, skipping the immediate first
     * entry.
     */
    public void reSetCount(){
    	count = 0;
    	nodeCount = 1;//从第二个节点开始
    }
    
    public void reStart(){
    	count = 0;
    	nodeCount = 0;
    }
    
    public void stopRun(){
    	isRun = false;
    	mrunnable = null;
    }
    
    public void startRun(Context context,HttpCallback cb){
    	this.context = context;
    	this.cb = cb;
    	count = 0;
    	getDevice_time=0;
    	nodeCount = 0;
    	this.isRun = true;
    	// Only one polling thread. Calling this while it runs just swaps the context and callback
    	// and resets the counters. After stopRun a new thread starts, and the old one leaves.
    	if(mrunnable == null){
    		mrunnable = new Mrunnable();	
	    	Thread thread = new Thread(mrunnable);
			thread.start();
    	}
    }

    public long getDevice_time = 0;
    public boolean getDataDelayFirst = false;//为true时，第一次请求前先延迟1秒
    private class Mrunnable implements Runnable{

		public void run() {
			try{
				//第一次请求前延迟1秒
				if(getDataDelayFirst){
					try{
						Thread.sleep(1000);	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// The identity check ends this loop when stopRun clears mrunnable or a later
				// startRun has installed a newer runnable.
				while(isRun && mrunnable == this){
					
					if(count >= nodeTimeList.get(nodeCount)){
						AppUtils.appUtils.judgeTokenFiveMinute(context,new TokenJudgeCallback() {
					   	     @Override
					   	     public void excute() {
					    	     // Set only when the token check runs this callback, so it marks
					    	     // the request time rather than the time the gap ran out.
					    	     getDevice_time = System.currentTimeMillis();
					    	     AppUtils.squid.getDevices(AppUtils.user_id+"", AppUtils.token, cb);
					   	     }
					   });
						if(nodeCount<nodeTimeList.size()-1){
							nodeCount++;
						}
						count = 0;
					}
					//请求间隔超过5秒时，若到了定时或倒计时的时间点，重新回到较短的请求间隔
					if(nodeTimeList.get(nodeCount)>5){
						if(isSpecialTime()){
							L.i(" isSpecialTime ");
							reSetCount();
						}
					}
	            	Thread.sleep(1000);	
	            	count++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Cleared on exit so that a later startRun starts a new thread, unless one has already.
			if(mrunnable == this){
				mrunnable = null;
			}
		}
    	
    }

    //判断当前是否处于定时或倒计时的触发时间点
    private boolean isSpecialTime(){
    	boolean result = false;
    	SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
    	String strTime = format.format(new Date());
    	int sysHour = Integer.valueOf(strTime.substring(0,2));
    	int sysMinute = Integer.valueOf(strTime.substring(3,5));
    	// Minute 0 of hours 22 and 5 counts as special whatever dev_id is.
    	if(sysHour == 22 || sysHour ==5){
    		if(sysMinute == 00){
    			return true;
    		}
    	}
    	
    	List<String> devIdList;
    	// Countdowns are checked only when no single device is set, and then for all of the user's
    	// devices.
    	if(dev_id==null || dev_id.isEmpty()){
    		devIdList = AppUtils.databaseManager.getAllDeviceid(AppUtils.user_id);
    		for(int i=0;i<devIdList.size();i++){
    			String trunoff_time = AppUtils.databaseManager.getDevice_delayinfo(devIdList.get(i));
    			if(trunoff_time!=null && !trunoff_time.isEmpty()){
    				long trunoff_time_long = Long.parseLong(trunoff_time);
    				long curent_time = System.currentTimeMillis(); 
    				// Integer division makes this true when the stored time passed 1 to under 5
    				// seconds ago: -3200 ms gives -3, true; -800 ms gives 0, false.
    				if((trunoff_time_long-curent_time)/1000<0 && (trunoff_time_long-curent_time)/1000>-5){
    					return true;
    				}
    			}
    		}
    	}
    	
    	if(dev_id==null || dev_id.isEmpty()){
	    	devIdList = AppUtils.databaseManager.getAllDeviceid(AppUtils.user_id);
	    	for(int i=0;i<devIdList.size();i++){
	    		boolean value = judgeDeviceTimeArrive(devIdList.get(i));
	    		if(value){
	    			return true;
	    		}
	    	}
    	}else{
    		if(judgeDeviceTimeArrive(dev_id)){
    			return true;
    		}
    	}
    	return result;
    }
    
    /**
     * True when the current hour and minute match either the device's off clock or its on clock,
     * so it stays true for the whole matching minute.
     */
    private  boolean judgeDeviceTimeArrive(String dev_id){
    	boolean result = false;
		DeviceClock deviceClock =  AppUtils.databaseManager.getDeviceClock(AppUtils.user_id, dev_id);
    	int clockOffHour = deviceClock.turnOffClock.time_hour;
    	int clockOffMinute = deviceClock.turnOffClock.time_minute;
    	int clockOnHour = deviceClock.turnOnClock.time_hour;
    	int clockOnMinute = deviceClock.turnOnClock.time_minute;
    	
    	SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
    	String strTime = format.format(new Date());
    	int sysHour = Integer.valueOf(strTime.substring(0,2));
    	int sysMinute = Integer.valueOf(strTime.substring(3,5));
    	if(clockOffHour == sysHour && clockOffMinute==sysMinute){
    		result = true;
    	}
    	if(clockOnHour == sysHour && clockOnMinute==sysMinute){
    		result = true;
    	}
    	return result;
    }
    
}
