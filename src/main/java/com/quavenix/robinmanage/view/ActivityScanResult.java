/*
 * Shows the id passed in the "id" intent extra, for example from CaptureActivity. If the id is
 * exactly 16 characters, a fixed slice of it is matched against the Device type constants to name
 * the device, and the OK button opens ActivityBindDevice with that id. Any other length marks the
 * result as not a device, blanks the shown id and makes both the OK and back buttons reopen
 * CaptureActivity. The Handler has no cases and receives nothing.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;

public class ActivityScanResult extends Activity {

	private AppUtils appUtils;
	private RelativeLayout backBtn;
	private TextView activity_title_tv;
	private String dev_id;
	private TextView dev_id_tv;
	private TextView deviceType_tv;
	private Button ok_btn;
	/**
	 * Set false only when the id length is not 16; both button listeners branch on it.
	 */
	private boolean is_dev = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanresult);
		appUtils = (AppUtils) getApplication();

		initdata();
		initui();
	}

	private void initdata() {
		// initui calls dev_id.length() directly, so it expects this extra to be present.
		dev_id = getIntent().getStringExtra("id");
	}

	private void initui() {
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a recognised device, back returns normally; otherwise it goes back to
				// scanning and closes this screen.
				if (is_dev) {
					onBackPressed();
				} else {
					Intent intent = new Intent(ActivityScanResult.this, CaptureActivity.class);
					startActivity(intent);
					finish();
				}

			}
		});
		activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_scanresult);
		dev_id_tv = (TextView) findViewById(R.id.dev_id_tv);
		dev_id_tv.setText(dev_id);
		deviceType_tv = (TextView) findViewById(R.id.deviceType_tv);

		ok_btn = (Button) findViewById(R.id.ok_btn);
		// Only 16-character ids are treated as devices; for example a 12-character code shows the
		// unknown-device text and a retry label.
		if (dev_id.length() != 16) {
			deviceType_tv.setText(getResources().getString(R.string.unknow_device));
			is_dev = false;
			dev_id_tv.setText("");
			ok_btn.setText(getResources().getString(R.string.retry_scan));
			Toast.makeText(ActivityScanResult.this, getResources().getString(R.string.cant_know_device),
					Toast.LENGTH_SHORT).show();
		} else {
			L.i("xxx dev_id.substring(2, 6)=" + dev_id.substring(2, 6));
			// substring's end is exclusive, so DEV_TYPE_END + 1 includes the character at
			// DEV_TYPE_END; the constants are tried in order and the first match sets the name.
			if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.FL_AB)) {
				deviceType_tv.setText(getResources().getString(R.string.FL_AB_Name));
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.YX)) {
				deviceType_tv.setText(getResources().getString(R.string.YX_Name));
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.LED_ABCD)) {
				deviceType_tv.setText(getResources().getString(R.string.LED_ABCD_Name));
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.CHARGE_COMMON)) {
				deviceType_tv.setText(getResources().getString(R.string.CHARGE_COMMON_Name));
			}else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.FL_A)) {
				deviceType_tv.setText(getResources().getString(R.string.FL_A_Name));
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.LED_A)) {
				deviceType_tv.setText(getResources().getString(R.string.LED_A_Name));
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.LED_AB)) {
				deviceType_tv.setText(getResources().getString(R.string.LED_AB_Name));
			} else {

				// An unmatched type still leaves is_dev true, so OK still opens binding, with only
				// a tip shown.
				deviceType_tv.setText(getResources().getString(R.string.unknow_device));
				Toast.makeText(ActivityScanResult.this, getResources().getString(R.string.please_check_app_ver),
						Toast.LENGTH_SHORT).show();
			}
		}

		ok_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_dev) {
					// The id is passed on as "dev_id", and this screen closes so back does not
					// return to it.
					Intent intent = new Intent(ActivityScanResult.this, ActivityBindDevice.class);
					intent.putExtra("dev_id", dev_id);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(ActivityScanResult.this, CaptureActivity.class);
					startActivity(intent);
					finish();
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item behaves like the back key.
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
			super.handleMessage(msg);
		}
	};
}
