/*
 * Edits one device's daily turn-on and turn-off alarms. Each alarm has an hour, a minute and a
 * week string whose characters at indexes 0 to 6 flag Sunday through Saturday. initdata loads the
 * stored DeviceClock for the device passed in the intent, and initui binds the views. changeUI
 * redraws the times, days and open/closed state from the fields after every edit. Taps open a time
 * picker or a week dialog; the dialog's adapter rewrites the shared weekSelectString, and
 * confirming copies it into the on or off string. Saving encodes each week string as a two-digit
 * hex bitmask and sends it through the matching device model, then setAlarmback posts the reply
 * code to handler, which stores the edited clock locally on success.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quavenix.iceberg.L;
import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.DeviceClock;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.model.LedLamp;
import com.quavenix.robinmanage.model.TapeLamp;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;
import com.quavenix.robinmanage.viewpart.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

/**
 * All click routing for the screen goes through onClick, keyed by view id.
 */
public class ActivityClock extends Activity implements View.OnClickListener{
	private AppUtils appUtils;
	/**
	 * Only the field whose type matches the intent's type_id is set in initdata; the others stay
	 * null.
	 */
	public FluorescentLamp fluorescentLamp;
	public TapeLamp tapeLamp;
	public LedLamp ledLamp;
	public FluorescentLampA fluorescentLampA;
	public LedA ledA;
	public LedAB ledAB;
	/**
	 * Picks which of the device fields setAlarm sends through.
	 */
	public int type_id;
	/**
	 * Read only by changeWeekData to choose between the on and off week strings.
	 */
	private int mode_id = 0;//0开灯，1关灯
	/**
	 * Loaded in initdata and overwritten with the edited values only when handler receives
	 * SET_ALARM_SUCCESS.
	 */
	private DeviceClock deviceClock;
	private String dev_id;
	
	/**
	 * Current on-alarm time, clamped to 0–23 and 0–59 on load and replaced by the time picker.
	 */
	private int onClock_timehour;
	private int onClock_timeminute;
	/**
	 * On-alarm week flags: index 0 is Sunday and 1–6 are Monday–Saturday; when indexes 0–6 are all
	 * '0', changeUI draws the alarm as closed.
	 */
	private String onClockString;
	
	
	/**
	 * Off-alarm time and week flags, kept under the same rules as the on-alarm fields.
	 */
	private int offClock_timehour;
	private int offClock_timeminute;
	private String offClockString;
	
	private TextView alarm_on_time_tv;
	private TextView activity_title_tv;
	private TextView alarm_on_time_state_tv;
	private TextView alarm_off_time_tv;
	private TextView alarm_off_time_state_tv;
	private TextView alarm_on_time_tip_tv;
	private TextView alarm_on_time_week_tv;
	private TextView alarm_off_time_tip_tv;
	private TextView alarm_off_week_tip_tv;
	private TextView alarm_off_time_week_tv;
	private TextView alarm_on_week_tip_tv;
	private View alarm_on_week_tip_view;
	private View alarm_off_week_tip_view;
	private RelativeLayout alarm_on_week_RelativeLayout;
	private RelativeLayout alarm_off_week_RelativeLayout;
	private RelativeLayout ok_tv;
	private RelativeLayout backBtn;
	private int malarm_off_color;	//关闭颜色
	private int malarm_on_color;	//打开颜色
	/**
	 * No-day value; comparisons against it decide whether an alarm counts as switched off.
	 */
	private static String weekcloseString = "00000000";
	/**
	 * Snapshots taken at the end of initdata; is_turn_alarm compares the live fields with them to
	 * tell whether anything was edited.
	 */
	private String onClockString_cp;
	private String offClockString_cp;
	private int onClock_timehour_cp;
	private int onClock_timeminute_cp;
	private int offClock_timehour_cp;
	private int offClock_timeminute_cp;
	
	/**
	 * Recreated on each time tap; timePickerflag decides which alarm the result updates.
	 */
	TimePickerFragment timePicker; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock);
		// The Application is cast to AppUtils, which keeps a list of open activities; onDestroy
		// removes this one again.
		appUtils = (AppUtils) this.getApplication();
		appUtils.addActivity(this);
		// initdata must run before initui, because initui ends in changeUI, which reads the fields
		// loaded here.
		initdata();
		initui();
	}
	@Override
	protected void onDestroy() {
		appUtils.removeActivity(this);
		super.onDestroy();
	}
	private void initdata(){
		malarm_on_color = this.getResources().getColor(R.color.main_bk_cyan);
		malarm_off_color = this.getResources().getColor(R.color.font_color_gray);
		
		Intent intent = getIntent();
		// Expects a Serializable Device under the "Device" key; the same extra is cast again to
		// its concrete class below.
		Bundle bundle = intent.getExtras();
    	Device device = (Device) bundle.getSerializable("Device");
    	dev_id = device.dev_id;
    	type_id = device.type_id;
    	// Only the branch for the device's type_id runs; a LedA device, for example, sets only
    	// ledA.
    	if(device.type_id == Device.TYPE_id_FluorescentLamp){
    		fluorescentLamp = (FluorescentLamp) bundle.getSerializable("Device");
    	}else if(device.type_id == Device.TYPE_id_TapeLamp){
    		tapeLamp = (TapeLamp) bundle.getSerializable("Device");
    	}else if(type_id == Device.TYPE_id_LedLamp){
    		ledLamp = (LedLamp) bundle.getSerializable("Device");
    	}else if(type_id == Device.TYPE_id_FluorescentLampA){
    		fluorescentLampA = (FluorescentLampA) bundle.getSerializable("Device");
    	}else if(type_id == Device.TYPE_id_LedA){
    		ledA = (LedA) bundle.getSerializable("Device");
    	}else if(type_id == Device.TYPE_id_LedAB){
    		ledAB = (LedAB) bundle.getSerializable("Device");
    	}
    	
    	// Reads the stored clock for this user and device; a null or empty week string falls back
    	// to the no-day value.
    	deviceClock= AppUtils.databaseManager.getDeviceClock(AppUtils.user_id, dev_id);
    	offClockString = deviceClock.turnOffClock.week;
    	if(offClockString == null || offClockString.isEmpty()){
    		offClockString = "00000000";
    	}
    	onClockString = deviceClock.turnOnClock.week;
    	if(onClockString == null || onClockString.isEmpty()){
    		onClockString = "00000000";
    	}
    	
    	// Stored times outside the valid range become 0 through formatHour and formatMin.
    	offClock_timehour = formatHour(deviceClock.turnOffClock.time_hour);
    	offClock_timeminute = formatMin(deviceClock.turnOffClock.time_minute);
    	
    	onClock_timehour = formatHour(deviceClock.turnOnClock.time_hour);
    	onClock_timeminute = formatMin(deviceClock.turnOnClock.time_minute);
    	
		// Baselines are copied after clamping, so an unedited clock compares equal in
		// is_turn_alarm.
		offClock_timehour_cp = offClock_timehour;
		offClock_timeminute_cp = offClock_timeminute;
		onClock_timehour_cp = onClock_timehour;
		onClock_timeminute_cp = onClock_timeminute;
		
    	AppUtils.databaseManager.deviceLastOnAlarminfoInit(AppUtils.user_id, dev_id, weekcloseString);	//初始化LastOnAlarminfo
		
		offClockString_cp = offClockString;
		onClockString_cp = onClockString;
	}
	/**
	 * Returns the hour unchanged when it lies in 0–23 and 0 otherwise; for example, 25 gives 0 and
	 * 23 stays 23.
	 */
	private int formatHour(int hour){
		int clamped = 0;
		if(hour >= 0 && hour <= 23){
			clamped = hour;
		}
		return clamped;
	}
	/**
	 * Same rule for minutes over 0–59; for example, 60 gives 0 and 45 stays 45.
	 */
	private int formatMin(int min){
		int clamped = 0;
		if(min >= 0 && min <= 59){
			clamped = min;
		}
		return clamped;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Looks up every view, routes the tappable ones to onClick, sets the title, then draws the
	 * first state through changeUI.
	 */
	private void initui(){
		alarm_on_week_tip_tv = (TextView) findViewById(R.id.alarm_on_week_tip_tv);
		alarm_on_week_tip_view = findViewById(R.id.alarm_on_week_tip_view);
		alarm_on_week_RelativeLayout = (RelativeLayout) findViewById(R.id.alarm_on_week_RelativeLayout);
		alarm_off_week_tip_tv = (TextView) findViewById(R.id.alarm_off_week_tip_tv);
		alarm_off_week_tip_view = findViewById(R.id.alarm_off_week_tip_view);
		alarm_off_week_RelativeLayout = (RelativeLayout) findViewById(R.id.alarm_off_week_RelativeLayout);
		alarm_on_time_tip_tv = (TextView) findViewById(R.id.alarm_on_time_tip_tv);
		alarm_off_time_tip_tv = (TextView) findViewById(R.id.alarm_off_time_tip_tv);
		alarm_on_time_tv = (TextView) findViewById(R.id.alarm_on_time_tv);
		alarm_on_time_state_tv = (TextView) findViewById(R.id.alarm_on_time_state_tv);
		alarm_on_time_week_tv = (TextView) findViewById(R.id.alarm_on_time_week_tv);
		alarm_off_time_tv = (TextView) findViewById(R.id.alarm_off_time_tv);
		alarm_off_time_state_tv = (TextView) findViewById(R.id.alarm_off_time_state_tv);
		alarm_off_time_week_tv = (TextView) findViewById(R.id.alarm_off_time_week_tv);
		activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_clock);
		ok_tv = (RelativeLayout) findViewById(R.id.ok_tv);
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		alarm_on_time_tv.setOnClickListener(this);
		alarm_on_time_state_tv.setOnClickListener(this);
		alarm_off_time_tv.setOnClickListener(this);
		alarm_off_time_state_tv.setOnClickListener(this);
		alarm_on_week_RelativeLayout.setOnClickListener(this);
		alarm_off_week_RelativeLayout.setOnClickListener(this);
		ok_tv.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		changeUI();
	}
	/**
	 * Builds the day list Monday first and Sunday last from indexes 1–6 and then 0, and reads only
	 * the first seven characters. Any character other than '0' counts as set. For example,
	 * "10100000" yields the short Tuesday and Sunday names, each followed by a space. When no day
	 * is set the result is empty, which callers treat as the alarm being off. A string shorter
	 * than seven characters throws StringIndexOutOfBoundsException.
	 */
	private String weekDataTurnShow(String weekdataString){
		String shownDays = "";
		if(!weekdataString.substring(1, 2).equals("0")){
			shownDays += (getResources().getString(R.string.week_Monday_short) + " ");
		}
		if(!weekdataString.substring(2, 3).equals("0")){
			shownDays += (getResources().getString(R.string.week_Tuesday_short) + " ");
		}
		if(!weekdataString.substring(3, 4).equals("0")){
			shownDays += (getResources().getString(R.string.week_Wednesday_short) + " ");
		}
		if(!weekdataString.substring(4, 5).equals("0")){
			shownDays += (getResources().getString(R.string.week_Thursday_short) + " ");
		}
		if(!weekdataString.substring(5, 6).equals("0")){
			shownDays += (getResources().getString(R.string.week_Friday_short) + " ");
		}
		if(!weekdataString.substring(6, 7).equals("0")){
			shownDays += (getResources().getString(R.string.week_Saturday_short) + " ");
		}
		if(!weekdataString.substring(0, 1).equals("0")){
			shownDays += (getResources().getString(R.string.week_Sunday_short) + " ");
		}
		return shownDays;
	}
	/**
	 * Copies the string one character at a time, replacing the character at index num with "1" or
	 * "0". For example, ("00000000", 2, true) gives "00100000". A num outside 0 to length-1 leaves
	 * the string unchanged.
	 */
	public synchronized static String weekDataturn(String weekdataString,int num,boolean state){
		String string = "";
		int len = weekdataString.length();
		String state_int;
		if(state){
			state_int = "1";
		}else{
			state_int = "0";
		}
		for(int i = 0; i < len; i++){
			if(i == num){
				string += state_int;
			}else{
				string += weekdataString.substring(i, i+1);
			}
		}
		return string;
	}
	/**
	 * Recomputes every label from the time and week fields, so it is called after any edit to
	 * them.
	 */
	private void changeUI(){
		// Pads single-digit values to two characters; for example, hour 7 and minute 5 show as
		// "07:05".
		String tmpString = onClock_timehour + "";
		if(tmpString.isEmpty()){
			tmpString = "00";
		}else if(tmpString.length() == 1){
			tmpString = "0" + tmpString;
		}
		String onClock_timeminute_string = onClock_timeminute + "";
		if(onClock_timeminute_string.isEmpty()){
			onClock_timeminute_string = "00";
		}else if(onClock_timeminute_string.length() == 1){
			onClock_timeminute_string = "0" + onClock_timeminute_string;
		}
		
		alarm_on_time_tv.setText(tmpString + ":" + onClock_timeminute_string);
		
		tmpString = offClock_timehour + "";
		if(tmpString.isEmpty()){
			tmpString = "00";
		}else if(tmpString.length() == 1){
			tmpString = "0" + tmpString;
		}
		String offClock_timeminute_string = offClock_timeminute + "";
		if(offClock_timeminute_string.isEmpty()){
			offClock_timeminute_string = "00";
		}else if(offClock_timeminute_string.length() == 1){
			offClock_timeminute_string = "0" + offClock_timeminute_string;
		}
		alarm_off_time_tv.setText(tmpString + ":" + offClock_timeminute_string);
		
		// An empty day list puts the on alarm in the closed state. The remembered last on days, if
		// any, are shown greyed so the user sees what reopening would restore; otherwise a prompt
		// to pick days is shown.
		String on_alarm_weekString = weekDataTurnShow(onClockString);	//作为参考，切换打开与关闭状态时用
		if(on_alarm_weekString.isEmpty()){
			on_alarm_weekString = AppUtils.databaseManager.getDeviceLastOnAlarminfo(AppUtils.user_id, dev_id);
			if(on_alarm_weekString == null || on_alarm_weekString.isEmpty() || on_alarm_weekString.equals(weekcloseString)){
				alarm_on_week_tip_tv.setVisibility(View.GONE);
				alarm_on_week_tip_view.setVisibility(View.GONE);
				alarm_on_time_week_tv.setText(R.string.click_set_week);
			}else{
				alarm_on_week_tip_tv.setVisibility(View.VISIBLE);
				alarm_on_week_tip_view.setVisibility(View.VISIBLE);
				alarm_on_time_week_tv.setText(weekDataTurnShow(on_alarm_weekString));
			}
			alarm_on_time_state_tv.setText(R.string.already_close);
			alarm_on_time_tv.setTextColor(malarm_off_color);
			alarm_on_time_tip_tv.setTextColor(malarm_off_color);
			alarm_on_time_week_tv.setTextColor(malarm_off_color);
			alarm_on_time_state_tv.setTextColor(malarm_off_color);
			
			alarm_on_week_tip_tv.setTextColor(malarm_off_color);
			alarm_on_week_tip_view.setBackgroundColor(malarm_off_color);
		}else{
			alarm_on_time_week_tv.setText(on_alarm_weekString);
			alarm_on_time_state_tv.setText(R.string.already_open);
			alarm_on_time_tv.setTextColor(malarm_on_color);
			alarm_on_time_tip_tv.setTextColor(malarm_on_color);
			alarm_on_time_week_tv.setTextColor(malarm_on_color);
			alarm_on_time_state_tv.setTextColor(malarm_on_color);
			
			alarm_on_week_tip_tv.setTextColor(malarm_on_color);
			alarm_on_week_tip_view.setBackgroundColor(malarm_on_color);
			alarm_on_week_tip_tv.setVisibility(View.VISIBLE);
			alarm_on_week_tip_view.setVisibility(View.VISIBLE);
		}
		// The off alarm follows the same rules, falling back to the stored last off-alarm info.
		String off_alarm_weekString = weekDataTurnShow(offClockString);	//作为参考，切换打开与关闭状态时用
		if(off_alarm_weekString.isEmpty()){
			off_alarm_weekString = AppUtils.databaseManager.getDeviceLastOffAlarminfo(AppUtils.user_id, dev_id);
			if(off_alarm_weekString == null || off_alarm_weekString.isEmpty() || off_alarm_weekString.equals(weekcloseString)){
				alarm_off_week_tip_tv.setVisibility(View.GONE);
				alarm_off_week_tip_view.setVisibility(View.GONE);
				alarm_off_time_week_tv.setText(R.string.click_set_week);
			}else{
				alarm_off_week_tip_tv.setVisibility(View.VISIBLE);
				alarm_off_week_tip_view.setVisibility(View.VISIBLE);
				alarm_off_time_week_tv.setText(weekDataTurnShow(off_alarm_weekString));
			}
			alarm_off_time_state_tv.setText(R.string.already_close);
			alarm_off_time_tv.setTextColor(malarm_off_color);
			alarm_off_time_tip_tv.setTextColor(malarm_off_color);
			alarm_off_time_week_tv.setTextColor(malarm_off_color);
			alarm_off_time_state_tv.setTextColor(malarm_off_color);
			
			alarm_off_week_tip_tv.setTextColor(malarm_off_color);
			alarm_off_week_tip_view.setBackgroundColor(malarm_off_color);
		}else{
			alarm_off_time_week_tv.setText(off_alarm_weekString);
			alarm_off_time_state_tv.setText(R.string.already_open);
			alarm_off_time_tv.setTextColor(malarm_on_color);
			alarm_off_time_tip_tv.setTextColor(malarm_on_color);
			alarm_off_time_week_tv.setTextColor(malarm_on_color);
			alarm_off_time_state_tv.setTextColor(malarm_on_color);
			
			alarm_off_week_tip_tv.setVisibility(View.VISIBLE);
			alarm_off_week_tip_view.setVisibility(View.VISIBLE);
			alarm_off_week_tip_tv.setTextColor(malarm_on_color);
			alarm_off_week_tip_view.setBackgroundColor(malarm_on_color);
		}
	}
	@Override
	public void onClick(View v) {
		
		// Each case edits only fields and then redraws; nothing is sent until ok_tv is pressed.
		switch (v.getId()) {
		case R.id.backBtn:
			ActivityClock.this.onBackPressed();
			break;
		// The activity is left without waiting for the reply; the result arrives later through
		// setAlarmback and handler.
		case R.id.ok_tv:
			saveData();
			ActivityClock.this.onBackPressed();
			break;
		// Toggles the on alarm. A closed alarm is reopened with the last saved on days, and if
		// those are also the no-day value, the week dialog opens for flag 0. An open alarm is
		// closed by replacing its string with the no-day value. changeUI runs at once; the
		// dialog's confirm button redraws again.
		case R.id.alarm_on_time_state_tv:
			if(onClockString.equals(weekcloseString)){
				onClockString = AppUtils.databaseManager.getDeviceLastOnAlarminfo(AppUtils.user_id, dev_id);
				if(onClockString.equals(weekcloseString)){
					showWeekSelect(onClockString,0);
				}
			}else{
				onClockString = weekcloseString;
			}
			changeUI();
			break;
		// timePickerflag must be set before the picker shows, because the shared timeSetListener
		// reads it to pick the target alarm.
		case R.id.alarm_on_time_tv:
			timePickerflag = 0;
			timePicker = new TimePickerFragment(timeSetListener,onClock_timehour, onClock_timeminute);
	    	timePicker.show(getFragmentManager(), "datePicker");
			break;
		// A closed alarm starts the dialog from the last saved on days, and an open one from its
		// current days.
		case R.id.alarm_on_week_RelativeLayout:
			if(onClockString.equals(weekcloseString)){
				String lastOnWeek = AppUtils.databaseManager.getDeviceLastOnAlarminfo(AppUtils.user_id, dev_id);
				showWeekSelect(lastOnWeek,0);
			}else{
				showWeekSelect(onClockString,0);
			}
			break;
		// Same toggle as the on alarm, using the last off-alarm info and dialog flag 1.
		case R.id.alarm_off_time_state_tv:
			if(offClockString.equals(weekcloseString)){
				offClockString = AppUtils.databaseManager.getDeviceLastOffAlarminfo(AppUtils.user_id, dev_id);
				if(offClockString.equals(weekcloseString)){
					showWeekSelect(offClockString,1);
				}
			}else{
				offClockString = weekcloseString;
			}
			changeUI();
			break;
		case R.id.alarm_off_time_tv:
			timePickerflag = 1;
			timePicker = new TimePickerFragment(timeSetListener,offClock_timehour, offClock_timeminute);
	    	timePicker.show(getFragmentManager(), "datePicker");
			break;
		case R.id.alarm_off_week_RelativeLayout:
			if(offClockString.equals(weekcloseString)){
				String lastOffWeek = AppUtils.databaseManager.getDeviceLastOffAlarminfo(AppUtils.user_id, dev_id);
				showWeekSelect(lastOffWeek,1);
			}else{
				showWeekSelect(offClockString,1);
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * 0 routes the next picked time to the on alarm; any other value routes it to the off alarm.
	 */
	private int timePickerflag;
	/**
	 * Writes the picked hour and minute into the alarm chosen by timePickerflag and redraws.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =  
	        new TimePickerDialog.OnTimeSetListener() { 
				public void onTimeSet(TimePicker view, int hourOfDay,  
					int minute) { 
					L.d("OnDateSet", "marlo test  select hourOfDay:"+hourOfDay+";minute:"+minute);
					if(timePickerflag == 0){	//开灯
						onClock_timehour = hourOfDay;
						onClock_timeminute = minute;
					}else{	//关灯
						offClock_timehour = hourOfDay;
						offClock_timeminute = minute;
					}
					changeUI();
				}
			};
	/**
	 * flag 0 edits the on alarm and any other value edits the off alarm. The dialog lists seven
	 * checkable rows that start from weekString.
	 */
	private void showWeekSelect(String weekString,int flag){
		// The dialog edits this working copy; the on or off string changes only when the positive
		// button is pressed.
		weekSelectString = weekString;
		List<WeekItem> weekItems = new ArrayList<WeekItem>();
		// Rows are built Monday first and Sunday last, while the string keeps Sunday at index 0;
		// the adapter maps row 6 back to index 0.
		WeekItem weekItem = new WeekItem();
		weekItem.weekString = this.getResources().getString(R.string.week_Monday);
		if(!weekString.substring(1, 2).equals("0")){
			weekItem.is_select = true;
		}else{
			weekItem.is_select = false;
		}
		WeekItem weekItem2 = new WeekItem();
		weekItem2.weekString = this.getResources().getString(R.string.week_Tuesday);
		if(!weekString.substring(2, 3).equals("0")){
			weekItem2.is_select = true;
		}else{
			weekItem2.is_select = false;
		}
		WeekItem weekItem3 = new WeekItem();
		weekItem3.weekString = this.getResources().getString(R.string.week_Wednesday);
		if(!weekString.substring(3, 4).equals("0")){
			weekItem3.is_select = true;
		}else{
			weekItem3.is_select = false;
		}
		WeekItem weekItem4 = new WeekItem();
		weekItem4.weekString = this.getResources().getString(R.string.week_Thursday);
		if(!weekString.substring(4, 5).equals("0")){
			weekItem4.is_select = true;
		}else{
			weekItem4.is_select = false;
		}
		WeekItem weekItem5 = new WeekItem();
		weekItem5.weekString = this.getResources().getString(R.string.week_Friday);
		if(!weekString.substring(5, 6).equals("0")){
			weekItem5.is_select = true;
		}else{
			weekItem5.is_select = false;
		}
		WeekItem weekItem6 = new WeekItem();
		weekItem6.weekString = this.getResources().getString(R.string.week_Saturday);
		if(!weekString.substring(6, 7).equals("0")){
			weekItem6.is_select = true;
		}else{
			weekItem6.is_select = false;
		}
		WeekItem weekItem7 = new WeekItem();
		weekItem7.weekString = this.getResources().getString(R.string.week_Sunday);
		if(!weekString.substring(0, 1).equals("0")){
			weekItem7.is_select = true;
		}else{
			weekItem7.is_select = false;
		}
		weekItems.add(weekItem);
		weekItems.add(weekItem2);
		weekItems.add(weekItem3);
		weekItems.add(weekItem4);
		weekItems.add(weekItem5);
		weekItems.add(weekItem6);
		weekItems.add(weekItem7);
		MyDeviceAdapter adapter =new MyDeviceAdapter(this, weekItems);
		new AlertDialog.Builder(this)
        .setTitle(this.getResources().getString(R.string.set_week))
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
        .setNegativeButton(this.getResources().getString(R.string.cancle), null)
        .setPositiveButton(this.getResources().getString(R.string.be_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Commits the working copy and also stores it as the last on or off info, so a
				// later state toggle can restore these days.
				if(flag == 0){
					onClockString = weekSelectString;
					AppUtils.databaseManager.saveDeviceLastOnAlarminfo(AppUtils.user_id, dev_id, onClockString);
				}else{
					offClockString = weekSelectString;
					AppUtils.databaseManager.saveDeviceLastOffAlarminfo(AppUtils.user_id, dev_id, offClockString);
				}
				ActivityClock.this.changeUI();
			}
		})
		.show();
	}
	/**
	 * Shows one row per WeekItem, and its click listeners write selections straight into
	 * weekSelectString rather than into the items.
	 */
	public class MyDeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<WeekItem> data;
		public MyDeviceAdapter(Context context,List<WeekItem> data) {
			this.mInflater = LayoutInflater.from(context);
			this.data = data;
		}
		/**
		 * Returns the position itself, not the WeekItem.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		/**
		 * Reuses a recycled row's ViewHolder from its tag, then sets the label and check state and
		 * replaces both click listeners for this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.mInflater.inflate(
						R.layout.activity_clock_selectweek_item, null);
				holder.week_tv = (TextView) convertView.findViewById(R.id.week_tv);
				holder.isselect_cb = (CheckBox) convertView.findViewById(R.id.isselect_cb);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.week_tv.setText(data.get(position).weekString);
			holder.isselect_cb.setChecked(data.get(position).is_select);
			// By the time this fires the checkbox has already flipped, so isChecked gives the new
			// state to write.
			holder.isselect_cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					L.i("fuck marlo weekSelectString = " + weekSelectString);
					int num = 0;
					// Rows 0–5 are Monday–Saturday at indexes 1–6, and row 6 is Sunday at index 0;
					// for example, row 2 (Wednesday) flips index 3.
					if(position == 6){
						num = 0;
					}else{
						num = position + 1;
					}
					CheckBox isselect_cb = (CheckBox) v.findViewById(R.id.isselect_cb);
					if(isselect_cb.isChecked()){
						weekSelectString = weekDataturn(weekSelectString, num, true);
					}else{
						weekSelectString = weekDataturn(weekSelectString, num, false);
					}
					L.i("fuck marlo weekSelectString = " + weekSelectString);
				}
			});
			// A tap elsewhere on the row flips the checkbox by hand and applies the same index
			// change.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					L.i("fuck marlo weekSelectString = " + weekSelectString);
					int num = 0;
					if(position == 6){
						num = 0;
					}else{
						num = position + 1;
					}
					CheckBox isselect_cb = (CheckBox) v.findViewById(R.id.isselect_cb);
					if(isselect_cb.isChecked()){
						isselect_cb.setChecked(false);
						weekSelectString = weekDataturn(weekSelectString, num, false);
					}else{
						isselect_cb.setChecked(true);
						weekSelectString = weekDataturn(weekSelectString, num, true);
					}
					L.i("fuck marlo weekSelectString = " + weekSelectString);
				}
			});
			return convertView;
		}

	}
	/**
	 * Holds a row's two child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
		public TextView week_tv;
		public CheckBox isselect_cb;
	}

	/**
	 * One dialog row: the localized day name and whether it starts checked.
	 */
	public class WeekItem{
		public String weekString;
		public boolean is_select;
	}
	
	/**
	 * Sets or clears one day index in the on string when mode_id is 0, or in the off string
	 * otherwise.
	 */
	private void changeWeekData(int num,boolean state){
		if(mode_id == 0){
			onClockString = weekDataturn(onClockString, num, state);
		}else{
			offClockString = weekDataturn(offClockString, num, state);
		}
	}
	
	private void saveData(){
		setAlarm();
	}
	/**
	 * Held in fields so the anonymous TokenJudgeCallback bodies in setAlarm can read the encoded
	 * values.
	 */
	String offweek,onweek;
	/**
	 * Working week string shared by showWeekSelect, the adapter's click listeners and the dialog's
	 * confirm button.
	 */
	private String weekSelectString;
	/**
	 * Encodes both week strings, then sends both alarms in one request through the device object
	 * matching type_id.
	 */
	private void setAlarm(){
		offweek = changeWeektoServe(offClockString);
		onweek = changeWeektoServe(onClockString);
		L.i("fuck marlo offweek = " + offweek);
		L.i("fuck marlo onweek = " + onweek);
		// Only these four type ids send a request; any other type_id encodes the strings and
		// returns without a call.
		if(type_id == Device.TYPE_id_FluorescentLamp){
			// The request runs only when judgeTokenFiveMinute invokes excute, and the reply goes
			// to setAlarmback.
			appUtils.judgeTokenFiveMinute(ActivityClock.this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					fluorescentLamp.setAlarm(onClock_timehour, onClock_timeminute, onweek, 
							offClock_timehour, offClock_timeminute, offweek, 
							AppUtils.user_id,setAlarmback);
				}
			});
		}else if(type_id == Device.TYPE_id_FluorescentLampA){
			appUtils.judgeTokenFiveMinute(ActivityClock.this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					fluorescentLampA.setAlarm(onClock_timehour, onClock_timeminute, onweek, 
							offClock_timehour, offClock_timeminute, offweek, 
							AppUtils.user_id,setAlarmback);
				}
			});
		}else if(type_id == Device.TYPE_id_LedA){
			appUtils.judgeTokenFiveMinute(ActivityClock.this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					ledA.setAlarm(onClock_timehour, onClock_timeminute, onweek, 
							offClock_timehour, offClock_timeminute, offweek, 
							AppUtils.user_id,setAlarmback);
				}
			});
		}else if(type_id == Device.TYPE_id_LedAB){
			appUtils.judgeTokenFiveMinute(ActivityClock.this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					ledAB.setAlarm(onClock_timehour, onClock_timeminute, onweek, 
							offClock_timehour, offClock_timeminute, offweek, 
							AppUtils.user_id,setAlarmback);
				}
			});
		}
	}
	/**
	 * Returns true when any week string, hour or minute differs from the snapshot taken in
	 * initdata, and false when all six match.
	 */
	private boolean is_turn_alarm(){
		if(offClockString_cp.equals(offClockString) && onClockString_cp.equals(onClockString) && 
				offClock_timehour == offClock_timehour_cp && offClock_timeminute == offClock_timeminute_cp &&
				onClock_timehour == onClock_timehour_cp && onClock_timeminute == onClock_timeminute_cp){
			return false;
		}
		return true;
	}
	/**
	 * Packs indexes 0–6 into bits 0–6, so Sunday is 1, Monday 2 and so on up to Saturday 64. Only
	 * a "1" character counts. For example, "01000010" sets Monday and Saturday, 2+64=66, and gives
	 * "42".
	 */
	private String changeWeektoServe(String weekdataString){
		int bits = 0;
		if(weekdataString.substring(0, 1).equals("1")){
			bits++;
		}if(weekdataString.substring(1, 2).equals("1")){
			bits += 2;
		}if(weekdataString.substring(2, 3).equals("1")){
			bits += 4;
		}if(weekdataString.substring(3, 4).equals("1")){
			bits += 8;
		}if(weekdataString.substring(4, 5).equals("1")){
			bits += 16;
		}if(weekdataString.substring(5, 6).equals("1")){
			bits += 32;
		}if(weekdataString.substring(6, 7).equals("1")){
			bits += 64;
		}
		L.i("fuck weekString = " + weekdataString + ", bits = " + bits);
		String result = Integer.toHexString(bits);
		// Pads to two hex digits; for example, Sunday alone gives bits 1, which becomes "01".
		if(result.length() == 1){
			result  = "0" + result;
		}
		L.i("fuck result = " + result);
		return result;
	}

	/**
	 * Message codes that setAlarmback posts to handler.
	 */
	private static final int TOKEN_ERRO = 0;
	private static final int TOKEN_TIMEOUT = 1;
	private static final int SET_ALARM_SUCCESS = 2;
	private static final int SET_ALARM_FAIL = 3;
	private static final int DEVICE_OFFLINE = 4;
	/**
	 * Created with the activity, so handleMessage runs on that thread's looper, where views and
	 * toasts can be touched.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TOKEN_ERRO:
				appUtils.tokenErroTip(ActivityClock.this);
				break;
			case TOKEN_TIMEOUT:
				appUtils.tokenReGet(ActivityClock.this);
				break;
			// Only a success reply writes the edited times and days into deviceClock, saves it,
			// and stores both strings as the last info.
			case SET_ALARM_SUCCESS:
				deviceClock.turnOffClock.week = offClockString;
				deviceClock.turnOffClock.time_hour = offClock_timehour;
				deviceClock.turnOffClock.time_minute = offClock_timeminute;
				
				deviceClock.turnOnClock.week = onClockString;
				deviceClock.turnOnClock.time_hour = onClock_timehour;
				deviceClock.turnOnClock.time_minute = onClock_timeminute;
				AppUtils.databaseManager.saveDeviceClock(AppUtils.user_id, dev_id, deviceClock);
				
				AppUtils.databaseManager.saveDeviceLastOnAlarminfo(AppUtils.user_id, dev_id, onClockString);
				AppUtils.databaseManager.saveDeviceLastOffAlarminfo(AppUtils.user_id, dev_id, offClockString);
				
				Toast.makeText(ActivityClock.this, ActivityClock.this.getResources().getString(R.string.set_week_ok_tip), Toast.LENGTH_SHORT).show();
				break;
			case SET_ALARM_FAIL:
				Toast.makeText(ActivityClock.this, ActivityClock.this.getResources().getString(R.string.set_week_fail_tip), Toast.LENGTH_SHORT).show();
				break;
			// Refreshes LAN info, then hands the device to offLineTip when it exists and dev_id is
			// known, or shows a plain offline toast otherwise.
			case DEVICE_OFFLINE:
				AppUtils.appUtils.upDateLanInfo();
				if(AppUtils.offLineTip == null || dev_id == null){
					Toast.makeText(ActivityClock.this, ActivityClock.this.getResources().getString(R.string.device_offline_tip), Toast.LENGTH_SHORT).show();
				}else{
					AppUtils.offLineTip.wanOfflineFlag = 1 ;
					AppUtils.offLineTip.judgeOffline(dev_id,ActivityClock.this);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Parses the reply's "code" field and maps it to a handler message.
	 */
	HttpCallback setAlarmback = new HttpCallback() {
		@Override
		public void excute(String back) {
			L.i("xxx" + back);
			try {
				// Drops a leading byte order mark, which JSONObject would otherwise fail to parse.
				if (back != null && back.startsWith("\ufeff")) { 
					back = back.substring(1);
				}
				
				JSONObject json = new JSONObject(back);
				L.i("xx", "json.getString(code)=" + json.getString("code"));
				// 10000 maps to SET_ALARM_SUCCESS, 20005 to TOKEN_ERRO, 20006 to TOKEN_TIMEOUT,
				// 20007 to DEVICE_OFFLINE, and anything else to SET_ALARM_FAIL.
				if(json.getString("code").equals("10000")){
					// Success, offline and failure messages are posted only when is_turn_alarm
					// reports an edit; the token codes are posted regardless.
					if(ActivityClock.this.is_turn_alarm()){
						Message message = new Message();  
						message.what = SET_ALARM_SUCCESS;  
						handler.sendMessage(message); 
					}
				}else if(json.getString("code").equals("20005")){
					Message message = new Message();  
					message.what = TOKEN_ERRO;  
					handler.sendMessage(message);
				}else if(json.getString("code").equals("20006")){
					Message message = new Message();  
					message.what = TOKEN_TIMEOUT;  
					handler.sendMessage(message);
				}else if(json.getString("code").equals("20007")){
					if(ActivityClock.this.is_turn_alarm()){
						Message message = new Message();  
						message.what = DEVICE_OFFLINE;  
						handler.sendMessage(message);
					}
				}else{
					if(ActivityClock.this.is_turn_alarm()){
						Message message = new Message();  
						message.what = SET_ALARM_FAIL;  
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				// A reply that is not JSON or has no "code" field throws here; the trace is
				// printed and no message is posted.
				e.printStackTrace();
			}
		}
	};
	
	
	
}
