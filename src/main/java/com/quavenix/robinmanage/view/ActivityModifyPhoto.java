/*
 * Lets the user pick a display image for one device from the fixed DevicePhotoAlbum list. The
 * Device passed in the intent supplies the id and the currently selected photo index. A grid
 * adapter draws every album image, highlights the entry at select_id and toggles the selection on
 * tap. The OK button writes the choice to the database only when it is a real selection that
 * differs from the starting one, then closes the screen.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.DevicePhoto;
import com.quavenix.robinmanage.model.DevicePhotoAlbum;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.model.LedLamp;
import com.quavenix.robinmanage.model.TapeLamp;
import com.quavenix.robinmanage.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import www.robinwatch.squid.Squid;

public class ActivityModifyPhoto extends Activity {
	private TextView activity_title_tv;
	private RelativeLayout backBtn;
	private GridView gridView;
	private Button ok_btn;
	private GridAdapter adapter;
	public FluorescentLamp fluorescentLamp;
	public TapeLamp tapeLamp;
	public LedLamp ledLamp;
	public FluorescentLampA fluorescentLampA;
	public LedA ledA;
	public LedAB ledAB;
	public int type_id;
	private String dev_id;
	private String devicename;
	/**
	 * Index into DevicePhotoAlbum.devicePhotos, which equals the grid position; -1 means nothing
	 * is selected.
	 */
	private int select_id = 0;
	/**
	 * The photo index the device had on entry, so OK can tell whether anything changed.
	 */
	private int last_id = 0;
	private Squid squid;
	private DatabaseManager databaseManager;
	private AppUtils appUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyphoto);
		appUtils = (AppUtils) getApplication();
		squid = AppUtils.squid;
		databaseManager = AppUtils.databaseManager;
		initdata();
		initui();
	}

	/**
	 * Expects a Serializable "Device" extra; the same object is cast to its concrete lamp class
	 * according to type_id to read photo_id. For any other type, select_id stays 0.
	 */
	private void initdata() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		Device device = (Device) bundle.getSerializable("Device");
		devicename = device.name;
		// An empty name falls back to the device id.
		if (devicename.isEmpty()) {
			devicename = device.dev_id;
		}
		dev_id = device.dev_id;
		type_id = device.type_id;
		if (device.type_id == Device.TYPE_id_FluorescentLamp) {
			fluorescentLamp = (FluorescentLamp) bundle
					.getSerializable("Device");
			select_id = fluorescentLamp.photo_id;
		} else if (device.type_id == Device.TYPE_id_TapeLamp) {
			tapeLamp = (TapeLamp) bundle.getSerializable("Device");
			select_id = tapeLamp.photo_id;
		} else if (type_id == Device.TYPE_id_LedLamp) {
			ledLamp = (LedLamp) bundle.getSerializable("Device");
			select_id = ledLamp.photo_id;
		}

		else if (type_id == Device.TYPE_id_FluorescentLampA) {
			fluorescentLampA = (FluorescentLampA) bundle
					.getSerializable("Device");
			select_id = fluorescentLampA.photo_id;
		} else if (type_id == Device.TYPE_id_LedA) {
			ledA = (LedA) bundle.getSerializable("Device");
			select_id = ledA.photo_id;
		} else if (type_id == Device.TYPE_id_LedAB) {
			ledAB = (LedAB) bundle.getSerializable("Device");
			select_id = ledAB.photo_id;
		}
		last_id = select_id;
	}

	private void initui() {

		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
		activity_title_tv.setText(R.string.activity_modifyphoto);
		gridView = (GridView) findViewById(R.id.gridView);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, starting at 2 and tapping 5 saves 5; tapping 2 twice leaves -1, so
				// nothing is saved. The screen closes in every case.
				if (select_id >= 0 && select_id != last_id) {
					AppUtils.databaseManager.saveDevicePhoto(AppUtils.user_id, dev_id,select_id);
					Toast.makeText(ActivityModifyPhoto.this,
							getResources().getString(R.string.modify_device_photo_success),
							Toast.LENGTH_SHORT).show();
				}
				ActivityModifyPhoto.this.finish();
			}
		});
		// The adapter data holds each photo's deviceOnDrawable resource id in album order, so a
		// grid position maps directly to a photo index.
		List<Integer> listdata = new ArrayList<Integer>();
		for (int i = 0; i < DevicePhotoAlbum.devicePhotos.size(); i++) {
			DevicePhoto devicePhoto = DevicePhotoAlbum.devicePhotos.get(i);
			listdata.add(devicePhoto.deviceOnDrawable);
		}
		adapter = new GridAdapter(this, listdata);
		gridView.setAdapter(adapter);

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

	private void updateUI() {

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Integer> data;

		public GridAdapter(Context context, List<Integer> data) {
			inflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is returned; callers work with the position and the resource id in
			// data instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the child views
			// cached in the tag are reused.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_modifyphoto_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.img);
				holder.view = convertView.findViewById(R.id.select_view);
				holder.SquareLayout = (RelativeLayout) convertView
						.findViewById(R.id.SquareLayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setBackgroundResource(data.get(position));
			// Exactly one cell shows the selection marker, and none does when select_id is -1.
			if (select_id == position) {
				holder.view.setVisibility(View.VISIBLE);
			} else {
				holder.view.setVisibility(View.GONE);
			}

			// The listener is set again on every bind so that a recycled view captures its current
			// position and not the one it was first built for.
			holder.SquareLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the selected cell clears the selection to -1; tapping any other cell
					// moves the selection there. notifyDataSetChanged then redraws every marker.
					if (select_id == position) {
						select_id = -1;
					} else {
						select_id = position;
					}
					adapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public RelativeLayout SquareLayout;
			public ImageView image;
			public View view;
		}
	}

}
