/*
 * Pulls the LAN device list through Squid and folds it into the local database.
 * getAllLanDeviceInfo and updateLanInfo store the database manager, user id, address and Squid in
 * fields before they send the request. The callback fields then read databaseManager and user_id,
 * so one of those entry methods must run first. updateLanInfo uses the static
 * AppUtils.updateLanInfo as a busy flag that the callback clears. When setOffLineTip has supplied
 * a tip, device and context, a watched device missing from the LAN feeds the offline toast logic.
 */
package com.quavenix.robinmanage.utils;

import android.content.Context;
import android.content.Intent;

import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.model.DeviceClock;
import com.quavenix.robinmanage.model.ParseIoState;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class LanCtlSystem {
	/**
	 * Set by getAllLanDeviceInfo and updateLanInfo; the callbacks dereference it, so it must be
	 * set before any of them runs.
	 */
	public DatabaseManager databaseManager;
	public Squid squid;
	public int user_id;
	private String myip ;

	private Context context;
	private String deviceId;
	/**
	 * Optional: the offline check in getAllLanDeviceStateback runs only when setOffLineTip has
	 * given a non-null tip, a non-empty deviceId and a context.
	 */
	private OffLineTip offLineTip;

	/**
	 * Marks every device in the returned array online and stores its address as LAN info for
	 * user_id; the ver field is read but never stored.
	 */
	HttpCallback getLanDeviceStateback = new HttpCallback(){

		@Override
		public void excute(String result) {
			L.i("getLanDeviceStateback:"+result);
			try {
				if(result != null){
					// Drops a leading U+FEFF byte-order mark, which would otherwise make the
					// JSONArray constructor fail on the first character.
					if(result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
				}
				JSONArray jsonArray = new JSONArray(result);
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String dev_ip = jsonObject.getString("ip");
					String fw_ver = jsonObject.getString("ver");
					String dev_id = jsonObject.getString("id");

					databaseManager.updateDeviceOnlineState(dev_id, "1");
					databaseManager.saveLanInfo(user_id, dev_id, dev_ip, "1");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

	};

	/**
	 * Handles the reply requested by updateLanInfo: it records each device's LAN address and, for
	 * devices the database still has offline, flips them online and broadcasts the change.
	 */
	HttpCallback getAllLanDeviceStateback = new HttpCallback(){
		@Override
		public void excute(String result) {
			L.i("getAllLanDeviceStateback:"+result);
			try {
				if(result != null){
					if(result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
				}
				JSONArray jsonArray = new JSONArray(result);
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String dev_ip = jsonObject.getString("ip");
					// The value is discarded, but getString still throws for an entry without ver,
					// which ends processing in the catch.
					jsonObject.getString("ver");
					String id = jsonObject.getString("id");
					String state = jsonObject.getString("state");

					databaseManager.saveLanInfo(user_id, id, dev_ip, "1");
					AppUtils.appUtils.reSetDeviceoffLanmap(id);

					// Only an offline-to-online transition updates the stored state and sends
					// DEVICE_ONLINE_NOTICE with the DeviceId and DeviceState extras, so devices
					// that are already online produce no broadcast.
					if(databaseManager.getDeviceOnlineState(id).equals("0")){
						databaseManager.updateDeviceOnlineState(id, "1");
						databaseManager.updateDevicestate(id,state);
						
						L.i(" #######################  send broadcast ");
						Intent mIntent = new Intent("DEVICE_ONLINE_NOTICE");
						mIntent.putExtra("DeviceId", id);
						mIntent.putExtra("DeviceState", state);
						AppUtils.appUtils.sendBroadcast(mIntent);
					}
				}	

				// Releases the busy flag set in updateLanInfo; the catch clears it too, so a bad
				// reply does not block later updates.
				AppUtils.updateLanInfo = 0;

				// After the loop, if the watched device is not on the LAN, the LAN half of the
				// offline condition is set; judgeOffline toasts only if the WAN flag is also 1 and
				// the ids match.
				if(offLineTip != null && deviceId != null && !deviceId.isEmpty() && context != null 
						&& !databaseManager.judgeDeviceIsLan(AppUtils.user_id, deviceId )){
					offLineTip.lanOfflineFlag = 1;
					offLineTip.judgeOffline(deviceId,context);
				}

			} catch (Exception e) {
				e.printStackTrace();
				AppUtils.updateLanInfo = 0;
			}	
		}
	};
	
	/**
	 * Registers the tip, watched device and context that getAllLanDeviceStateback consults; until
	 * this is called no offline check happens.
	 */
	public void setOffLineTip(OffLineTip offLineTip,String deviceId,Context context ){
		this.offLineTip = offLineTip;
		this.deviceId = deviceId;
		this.context = context;
	}

	/**
	 * Requests the full LAN list, saves each entry that belongs to user_id as a LAN device, then
	 * calls cb with an empty string. Filtering uses the user_id parameter, while rows are saved
	 * under the static AppUtils.user_id.
	 */
	public void getAllLanDeviceInfo(int user_id,final DatabaseManager databaseManager,String myip ,Squid squid,final HttpCallback cb ){
		this.squid = squid;
		this.databaseManager = databaseManager;
		this.user_id = user_id;
		this.myip = myip;
		squid.getAllLanDeviceState(myip, new HttpCallback() {

			@Override
			public void excute(String result) {
				
				if(result != null){
					if(result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
				}
				try {
					JSONArray jsonArray = new JSONArray(result);
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String dev_ip = jsonObject.getString("ip");
						String lanStateString  = jsonObject.getString("state");
						String fw_ver = jsonObject.getString("ver");
						String dev_id = jsonObject.getString("id");

						boolean isMydevice = false;
						// The user's device ids are fetched again for every entry; a match sets
						// isMydevice, and entries for other devices are skipped.
						List<String> devIdList = databaseManager.getAllDeviceid(user_id);
						for(int k=0;k<devIdList.size();k++){
							if(devIdList.get(k).equals(dev_id))
								isMydevice = true;
						}

						if(isMydevice){

							// Entries carrying devicedata take their io, guard and firmware values
							// from ParseIoState; the others fall back to the plain state field
							// with guard state "0".
							String deviceDataString = jsonObject.getString("devicedata");

							if(deviceDataString != null && !deviceDataString.isEmpty()){
								ParseIoState.DeviceState deviceState = ParseIoState.parse(deviceDataString);
								String lanio_state = "";
								String languardStateString = "";

								// A payload that ParseIoState cannot turn into a state is stored
								// with io state "0".
								if(deviceState == null){
									lanio_state = "0";
									
								}else{
									// Without timer data the io state is io1 followed by io2, with
									// nulls skipped: io1 "1" and io2 "0" give "10", and io1 "1"
									// with io2 null gives "1".
									if(deviceState.on_week == null){
										if(deviceState.io1 != null){
											lanio_state += deviceState.io1;
										}	
										if(deviceState.io2 != null){
											lanio_state +=deviceState.io2;	
										}	
									}else{
										// With timer data, both io values, the guard state and the
										// firmware version come from the payload, and the on and
										// off clocks are saved as well.
										lanio_state = deviceState.io1+""+deviceState.io2;
										languardStateString = deviceState.guardState+"";
										fw_ver = deviceState.fw_ver+"";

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

										databaseManager.saveDeviceClock(AppUtils.user_id, dev_id, deviceClock);
									}
								}
								databaseManager.saveDevice(AppUtils.user_id, dev_id, "", fw_ver, "",lanio_state, "", dev_ip,  "1", "",languardStateString);
							}else{
								databaseManager.saveDevice(AppUtils.user_id, dev_id, "", fw_ver, "",lanStateString, "", dev_ip,  "1", "","0");
							}
						}
					}
					// Reached only after every entry is handled; any exception goes to the catch,
					// and then cb is never called.
					cb.excute("");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Rebuilds LAN info unless another update already holds AppUtils.updateLanInfo. With flag 0 it
	 * only initialises and resets the rows and releases the flag at once; otherwise the flag stays
	 * 1 until getAllLanDeviceStateback finishes.
	 */
	public void updateLanInfo(String myip,Squid squid,DatabaseManager databaseManager,int user_id,int flag){

		if(AppUtils.updateLanInfo != 1){
			AppUtils.updateLanInfo = 1;
			this.user_id = user_id;
			this.myip =myip;
			this.squid = squid;
			this.databaseManager = databaseManager;

			// Each device id gets checkLanInfoAndInit before resetLanInfo runs for the whole user.
			initLanInfo(databaseManager,user_id);
			databaseManager.resetLanInfo(user_id);
			if(flag == 0){
				AppUtils.updateLanInfo = 0;
			}else{
				squid.getAllLanDeviceState(myip, getAllLanDeviceStateback);
			}	
		}
	}

	/**
	 * Walks all device ids of user_id; an empty list does nothing.
	 */
	public void initLanInfo(DatabaseManager databaseManager,int user_id){
		List<String> deviceList = databaseManager.getAllDeviceid(user_id);
		int count = deviceList.size();

		for(int i=0; i<count; i++){
			String dev_idString = deviceList.get(i);
			databaseManager.checkLanInfoAndInit(user_id, dev_idString);
		}
	}
}
