/*
 * Screen that switches a device's guard mode on or off and shows the current mode on a single
 * button. The device object arrives in the launching intent. Its type_id decides which typed field
 * holds it. A button press first runs the application's token check, then calls that device's
 * setGuard with the opposite of the stored state. guardModeback turns the server's reply code into
 * a message for handler. On the main thread, handler saves the new state in the local database and
 * redraws the button from there, so is_on always comes from the database and not from the server
 * reply.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.iceberg.L;
import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.model.LedLamp;
import com.quavenix.robinmanage.model.TapeLamp;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.TokenJudgeCallback;

import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;

public class ActivityGuard extends Activity{
	/**
	 * Message codes that guardModeback posts and handler switches on; each value must stay
	 * distinct.
	 */
	private static final int TOKEN_ERRO = 2;
	private static final int TOKEN_TIMEOUT = 3;
	private static final int SET_GUARDMODE_SUCCESS = 0;
	private static final int SET_GUARDMODE_ERRO = 1;
	private static final int DEVICE_OFFLINE = 4;
	private RelativeLayout backBtn;
	private TextView activity_title_tv;
	private AppUtils appUtils;
	private Button switch_btn;
	/**
	 * Set only by updateUI from the stored guard state; it decides which value the next press
	 * sends and which state a success saves.
	 */
	private boolean is_on = false;
	private String dev_id;
	public int type_id;
	public FluorescentLamp fluorescentLamp;
	public FluorescentLampA fluorescentLampA;
	public LedLamp ledLamp;
	public TapeLamp tapeLamp;
	public LedA ledA;
	public LedAB ledAB;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guard);
		
		// Registers this screen with the application's activity list; onDestroy removes it again.
		appUtils = ((AppUtils)getApplication());
		appUtils.addActivity(this);
		// initdata must run before initui, because updateUI there needs dev_id to read the stored
		// state.
		initdata();
		initui();
	}
	
	@Override
	protected void onDestroy() {
		appUtils.removeActivity(this);
		super.onDestroy();
	}
	
	private void initdata() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The same "Device" extra is cast again below to the subclass chosen by type_id. Only the
		// matching typed field is set, and the others stay null.
		Device device = (Device) bundle.getSerializable("Device");
		dev_id = device.dev_id;
		type_id = device.type_id;
		if(device.type_id == Device.TYPE_id_FluorescentLamp)
		{
			fluorescentLamp = (FluorescentLamp) bundle.getSerializable("Device");
		}
		else if(device.type_id == Device.TYPE_id_TapeLamp)
		{
			tapeLamp = (TapeLamp) bundle.getSerializable("Device");
		}
		else if(type_id == Device.TYPE_id_LedLamp)
		{
			ledLamp = (LedLamp) bundle.getSerializable("Device");
		}
		else if(type_id == Device.TYPE_id_FluorescentLampA)
		{
			fluorescentLampA = (FluorescentLampA) bundle
					.getSerializable("Device");
		}
		else if(type_id == Device.TYPE_id_LedA)
		{
			ledA = (LedA) bundle
					.getSerializable("Device");
		}
		else if(type_id == Device.TYPE_id_LedAB)
		{
			ledAB = (LedAB) bundle
					.getSerializable("Device");
		}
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
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_guard);
		switch_btn = (Button) findViewById(R.id.switch_btn);
		// Called before the listener is set, so the first label already shows the stored state.
		updateUI();
		switch_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sends the inverse of the current state: while on, 0 is sent, and while off, 1.
				if(is_on) {
					setGuard(0);
				} else {
					setGuard(1);
				}
			}
		});
	}
	
	/**
	 * Each branch defers the request until judgeTokenFiveMinute runs the callback. A type_id that
	 * matches no branch sends nothing and shows nothing.
	 */
	private void setGuard(final int value) {
		if(type_id ==  Device.TYPE_id_FluorescentLamp) {
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					fluorescentLamp.setGuard(value, AppUtils.user_id, guardModeback);
				}
			});
		} else if(type_id == Device.TYPE_id_FluorescentLampA)
		{
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					fluorescentLampA.setGuard(value, AppUtils.user_id, guardModeback);
				}
			});
		} 
		else if(type_id == Device.TYPE_id_LedA)
		{
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					ledA.setGuard(value, AppUtils.user_id, guardModeback);
				}
			});
		}
		else if(type_id == Device.TYPE_id_LedAB)
		{
			appUtils.judgeTokenFiveMinute(this, new TokenJudgeCallback() {
				@Override
				public void excute() {
					ledAB.setGuard(value, AppUtils.user_id, guardModeback);
				}
			});
		}
		
	}
	/**
	 * Does no UI work itself. It only posts a message, which handler processes on the main thread
	 * where this activity created it.
	 */
	HttpCallback guardModeback = new HttpCallback() {
		@Override
		public void excute(String result) {
			L.i("xxx"+result);
			try {
				// Drops a leading byte-order mark so the parser starts at the JSON text.
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				// Codes are compared as strings. A reply without "code", a body that fails to
				// parse, or any other code all end as SET_GUARDMODE_ERRO.
				if (json.getString("code").equals("10000"))// 设置成功
				{
					Message message = new Message();
					message.what = SET_GUARDMODE_SUCCESS;
					handler.sendMessage(message);
				} 
				else if(json.getString("code").equals("20005"))//无token
				{
					Message message = new Message();
					message.what = TOKEN_ERRO;
					handler.sendMessage(message);
				}
				else if(json.getString("code").equals("20006"))//token过期
				{
					Message message = new Message();
					message.what = TOKEN_TIMEOUT;
					handler.sendMessage(message);
				}
				else if(json.getString("code").equals("20007"))//设备离线
				{
					Message message = new Message();
					message.what = DEVICE_OFFLINE;
					handler.sendMessage(message);
				}
				else
				{
					Message message = new Message();
					message.what = SET_GUARDMODE_ERRO;
					handler.sendMessage(message);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = SET_GUARDMODE_ERRO;
				handler.sendMessage(message);
			}
		}
	};
	private Handler handler  = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case SET_GUARDMODE_SUCCESS:
					// is_on still holds the state from before the request. So a success while
					// is_on is true means the guard was just closed, and "0" is stored. updateUI
					// then reads it back and flips the button.
					if(is_on) {
						AppUtils.databaseManager.updateGuard_state(dev_id, "0");
						Toast.makeText(ActivityGuard.this, getResources().getString(R.string.guard_close_tip), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityGuard.this, getResources().getString(R.string.guard_open_tip), Toast.LENGTH_SHORT).show();
						AppUtils.databaseManager.updateGuard_state(dev_id, "1");
					}
					updateUI();
					break;
				case SET_GUARDMODE_ERRO:
					Toast.makeText(ActivityGuard.this,
							getResources().getString(R.string.setting_erro_check_net),
							Toast.LENGTH_SHORT).show();
					break;
				case TOKEN_ERRO:
					appUtils.tokenErroTip(ActivityGuard.this);
					break;
				case TOKEN_TIMEOUT:
					appUtils.tokenReGet(ActivityGuard.this);
					break;
				case DEVICE_OFFLINE:
					// Refreshes LAN info, then lets offLineTip handle the device with its
					// WAN-offline flag set to 1. A plain toast is shown only when offLineTip or
					// dev_id is null.
					AppUtils.appUtils.upDateLanInfo();
					if(AppUtils.offLineTip != null && dev_id != null)
					{
					AppUtils.offLineTip.wanOfflineFlag = 1;
					AppUtils.offLineTip.judgeOffline(dev_id, ActivityGuard.this);
					}
					else
					{
					Toast.makeText(ActivityGuard.this,
							getResources().getString(R.string.device_offline_tip),
							Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			super.handleMessage(msg);
		};
	};
	private void updateUI() {
		String guard_state = AppUtils.databaseManager.getGuard_state(dev_id);
		// Only the exact string "1" counts as on. Null, empty, "0" or any other value leaves the
		// guard shown as off.
		if(guard_state == null || guard_state.isEmpty()) {
			is_on = false;
		} else {
			if (guard_state.equals("1")) {
				is_on = true;
			} else {
				is_on = false;
			}
		}
		if(is_on) {
			switch_btn.setText(getResources().getString(R.string.close));
		} else {
			switch_btn.setText(getResources().getString(R.string.open));
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		// The action bar's home item acts the same as the back button.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
