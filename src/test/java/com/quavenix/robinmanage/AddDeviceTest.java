/*
 * Sets up the phone's side with Robolectric shadows: the camera preview, the Wi-Fi scan and
 * connection, and the QR frames. It then works the add-device, Wi-Fi-settings and firmware screens
 * against the test cloud and the lamp on the LAN, reading back what the cloud recorded, what the
 * database saved and what the lamp holds. Firmware tests save the lamp at version 3 before opening
 * a screen, and the firmware screen's start button advances through check, update and close on
 * successive taps. cloudBehindAFailingProxy is called either before or after a screen launches,
 * depending on which call should fail.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.view.ActivityBindDevice;
import com.quavenix.robinmanage.view.ActivityFwUpdate;
import com.quavenix.robinmanage.view.ActivityLightSetting;
import com.quavenix.robinmanage.view.ActivityMyDevice;
import com.quavenix.robinmanage.view.ActivityScanResult;
import com.quavenix.robinmanage.view.CaptureActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.RobinDevice;

/** Adding a device (scan its QR code, see what it is, bind it over SmartConnection), re-sending its
 * Wi-Fi settings, and updating its firmware, each from its screen against the stand-ins. */
public class AddDeviceTest extends AppTestBase {

	@Test
	public void addDeviceScansAQrCodeFromTheCameraAndShowsItsId() throws Exception {
		launch(ActivityMyDevice.class, new Intent()).findViewById(R.id.addRelativeLayout).performClick();
		Activity capture = openNext();
		assertTrue(capture instanceof CaptureActivity);
		// The camera and the surface are private fields of the screen, read by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf((SurfaceView) ReflectionHelpers.getField(capture, "surfaceView")).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.OPAQUE, size.width, size.height);
		assertTrue(shadowOf(camera).isPreviewing());

		// An NV21 frame is width × height luma bytes followed by half as many interleaved chroma
		// bytes. A 640 × 480 preview gives 307200 + 153600 = 460800. An all-zero frame holds no
		// code, so the screen stays open.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(LAMP, size.width, size.height));
		assertTrue(capture.isFinishing());
		Activity result = openNext();
		assertTrue(result instanceof ActivityScanResult);
		assertEquals(LAMP, ((TextView) result.findViewById(R.id.dev_id_tv)).getText().toString());
	}

	/** An NV21 preview frame showing the QR code of text, dark on light. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		int side = Math.min(width, height);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is neutral chroma. The loops below overwrite only the luma plane, so the picture
		// stays grey-scale.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Centres the square code. With 640 × 480 the side is 480, so the code starts 80
				// pixels in and fills the full height.
				int cx = x - (width - side) / 2, cy = y - (height - side) / 2;
				boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
				// 16 and 235 are the black and white levels of video-range luma.
				frame[y * width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return frame;
	}

	@Test
	public void aLampIdShowsItsTypeAndLeadsOnToBinding() throws Exception {
		Activity result = launch(ActivityScanResult.class, new Intent().putExtra("id", LAMP));
		assertEquals(text(R.string.FL_AB_Name), ((TextView) result.findViewById(R.id.deviceType_tv)).getText());
		result.findViewById(R.id.ok_btn).performClick();
		// This reads the intent the screen started, without starting that Activity.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityBindDevice.class.getName(), next.getComponent().getClassName());
		assertEquals(LAMP, next.getStringExtra("dev_id"));
		assertTrue(result.isFinishing());
	}

	@Test
	public void anyOtherTextIsAnUnknownDeviceAndOffersANewScan() throws Exception {
		// Any text that is not a known device id is treated as an unknown device.
		Activity result = launch(ActivityScanResult.class, new Intent().putExtra("id", "http://example.org"));
		assertEquals(text(R.string.unknow_device), ((TextView) result.findViewById(R.id.deviceType_tv)).getText());
		assertEquals(text(R.string.cant_know_device), toast());
		TextView ok = (TextView) result.findViewById(R.id.ok_btn);
		assertEquals(text(R.string.retry_scan), ok.getText());
		ok.performClick();
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
	}

	@Test
	public void bindingFindsTheLampOnTheLanBindsItAndWaitsUntilItIsOnline() throws Exception {
		loggedIn();
		onWifi();
		final Activity bind = launch(ActivityBindDevice.class, new Intent().putExtra("dev_id", LAMP));
		// The network name field is filled from the Wi-Fi scan that onWifi set up.
		assertEquals("robin-lan", ((TextView) bind.findViewById(R.id.wifiname_et)).getText().toString());
		((TextView) bind.findViewById(R.id.password_et)).setText("wifi-pwd");
		bind.findViewById(R.id.search_btn).performClick();
		waitFor(() -> bind.isFinishing());
		assertEquals(text(R.string.link_serve_success), toast());
		// cloud.bound maps each bound device id to the user who bound it.
		assertEquals((Integer) AppUtils.user_id, cloud.bound.get(LAMP));
		// The Wi-Fi password is saved in the operate info, keyed by the network name.
		assertEquals("wifi-pwd", AppUtils.databaseManager.getOperateinfo("wifi_pwd", "robin-lan"));

		ListView rows = listed();
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(text(R.string.lighting_partner) + "01", ((TextView) row.findViewById(R.id.devicename_tv)).getText());
		assertEquals(text(R.string.online), ((TextView) row.findViewById(R.id.is_online_tv)).getText());
	}

	@Test
	public void withoutWifiBindingSaysSoAndSendsNothing() throws Exception {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Activity bind = launch(ActivityBindDevice.class, new Intent().putExtra("dev_id", LAMP));
		bind.findViewById(R.id.search_btn).performClick();
		assertEquals(text(R.string.please_open_wifi), toast());
		// The check stops before any progress dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wifiSettingsFromTheSettingsScreenReachTheLampWithoutABind() throws Exception {
		loggedIn();
		lampBound();
		// Cleared so that the final check proves this screen sends no bind request.
		cloud.last.clear();
		onWifi();
		Activity settings = launch(ActivityLightSetting.class, settingsOfTheLamp());
		ListView rows = (ListView) settings.findViewById(R.id.listview);
		rows.getAdapter().getView(0, null, rows).performClick();
		final Activity bind = openNext();
		// Opened from the settings list, the bind screen's button reads setting instead of search.
		assertEquals(text(R.string.setting), ((TextView) bind.findViewById(R.id.search_btn)).getText());
		bind.findViewById(R.id.search_btn).performClick();
		waitFor(() -> bind.isFinishing());
		assertEquals(text(R.string.setting_ap_success), toast());
		assertNull(cloud.last.get("/rainbow/api/bindDevice"));
	}

	@Test
	public void firmwareUpdateFetchesTheNewerImageAndPushesItToTheLamp() throws Exception {
		loggedIn();
		lampBound();
		// The cloud has version 4 of type "0001", with a 1024-byte image and a release note.
		cloud.addFirmware("0001", 4, "Starts faster", new byte[1024]);
		lampSavedAtVersion3();
		// The controller is kept so that the screen can be paused and resumed later, which reloads
		// the version row.
		ActivityController<ActivityLightSetting> settings = Robolectric.buildActivity(ActivityLightSetting.class,
				settingsOfTheLamp()).setup();
		ListView rows = (ListView) settings.get().findViewById(R.id.listview);
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("V3.0", ((TextView) row.findViewById(R.id.content_tv)).getText());
		row.performClick();
		Activity fw = openNext();
		TextView tip = (TextView) fw.findViewById(R.id.tip);
		final Button start = (Button) fw.findViewById(R.id.start_btn);
		start.performClick();
		// The first tap only checks. When a newer image is found, the button turns to
		// begin_update.
		waitFor(() -> text(R.string.begin_update).equals(start.getText().toString()));
		assertEquals(text(R.string.find_new_fw), toast());
		assertEquals(text(R.string.now_fw_ver_is) + 3 + text(R.string.find_new_fw_is) + 4, tip.getText());
		assertEquals("Starts faster", ((TextView) fw.findViewById(R.id.newversiontip)).getText());
		assertEquals("0001", cloud.last.get("/rainbow/api/OTAUpdate").get("dev_type"));

		// The second tap downloads the image and pushes it to the lamp. The button stays disabled
		// until that ends.
		start.performClick();
		waitFor(() -> start.isEnabled());
		assertEquals(text(R.string.fw_update_success), toast());
		// The image is saved in the files directory as type + "v" + version + ".bin".
		assertEquals(1024, new File(fw.getFilesDir(), "0001v4.bin").length());
		assertEquals("100 %", ((TextView) fw.findViewById(R.id.progressBartip)).getText());
		assertEquals(4, lamp.fwVersion);
		assertEquals(text(R.string.now_fw_ver_is) + 4, tip.getText());
		// The third tap closes the screen.
		start.performClick();
		assertTrue(fw.isFinishing());
		settings.pause().resume();
		row = rows.getAdapter().getView(1, null, rows);
		assertEquals("V4.0", ((TextView) row.findViewById(R.id.content_tv)).getText());
	}

	@Test
	public void firmwareCheckSaysWhenTheLampIsUpToDateOrNotOnTheLan() throws Exception {
		loggedIn();
		lampBound();
		// The newest image in the cloud equals the lamp's own version, so no update is offered.
		cloud.addFirmware("0001", 3, "Current", new byte[1024]);
		lampSavedAtVersion3();
		RobinDevice other = new RobinDevice("RB0001000000AB03", NET + "3", 3);
		other.start();
		try {
			for (int check = 0; check < 2; check++) { // the other lamp answers first one of the two times
				ShadowToast.reset();
				Activity fw = launch(ActivityFwUpdate.class, new Intent().putExtra("dev_id", LAMP));
				Button start = (Button) fw.findViewById(R.id.start_btn);
				start.performClick();
				waitFor(() -> toast() != null);
				assertEquals(text(R.string.is_new_fwver), toast());
				assertEquals(text(R.string.sure), start.getText().toString());
				assertEquals(text(R.string.now_fw_ver_is) + 3, ((TextView) fw.findViewById(R.id.tip)).getText());
			}
		} finally {
			// The second lamp is stopped even when an assertion inside fails, so it cannot answer
			// in later tests.
			other.stop();
		}

		lamp.stop();
		// Removed so that the next check proves no firmware request goes out once the lamp is not
		// found on the LAN.
		cloud.last.remove("/rainbow/api/OTAUpdate");
		Activity fw = launch(ActivityFwUpdate.class, new Intent().putExtra("dev_id", LAMP));
		fw.findViewById(R.id.start_btn).performClick();
		waitFor(() -> text(R.string.not_in_same_lan_tip).equals(toast()));
		assertNull(cloud.last.get("/rainbow/api/OTAUpdate"));
	}

	@Test
	public void aBindAnsweredWithAnErrorPageSaysItFailedAndClosesTheWait() throws Exception {
		loggedIn();
		onWifi();
		Activity bind = launch(ActivityBindDevice.class, new Intent().putExtra("dev_id", LAMP));
		// The proxy is set after launch, so only the bind call fails.
		cloudBehindAFailingProxy();
		bind.findViewById(R.id.search_btn).performClick();
		waitFor(() -> text(R.string.bind_device_erro).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFirmwareCheckAnsweredWithAnErrorPageSaysItFailedAndClosesTheWait() throws Exception {
		loggedIn();
		// The proxy is set before launch, so the firmware check fails.
		cloudBehindAFailingProxy();
		Activity fw = launch(ActivityFwUpdate.class, new Intent().putExtra("dev_id", LAMP));
		fw.findViewById(R.id.start_btn).performClick();
		waitFor(() -> text(R.string.get_fw_erro).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The lamp as the device list saves it from the cloud, at its firmware version 3. */
	private static void lampSavedAtVersion3() {
		// Only the firmware version matters to the tests here: it shows as V3.0 in the settings
		// row and as 3 in the update tip.
		AppUtils.databaseManager.saveDevice(AppUtils.user_id, LAMP, "", "3", "1", "00", "", "", "1", "00", "0");
	}

	/** The device list, once it lists the one bound lamp. */
	private ListView listed() throws Exception {
		final ListView rows = (ListView) launch(ActivityMyDevice.class, new Intent()).findViewById(R.id.device_listview);
		// The list loads from the cloud asynchronously, so the wait is for exactly one row.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		return rows;
	}

	/** What the lamp's settings page (FragmentLightSetting) hands to ActivityLightSetting. */
	private static Intent settingsOfTheLamp() {
		FluorescentLamp device = new FluorescentLamp(AppUtils.squid);
		// topic is what LAN control frames carry as the device id, so it must match the lamp's id.
		device.dev_id = device.topic = LAMP;
		return new Intent().putExtra("Device", device);
	}

	/** The phone connected to the Wi-Fi network "robin-lan" (WPA2), as its scan lists it. */
	private void onWifi() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("robin-lan", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
		ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets both the Wi-Fi network's info and the active network, so a check of either finds
		// the phone connected to Wi-Fi.
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		shadowOf(net).setActiveNetworkInfo(connected);
	}
}
