/*
 * Drives ActivityMyDevice from outside. Each test logs in and binds devices through the base
 * class, sets the lamp's fields and the cloud's bound and online maps, and opens the list. It then
 * polls with waitFor until the rows match, since they change only after answers from the cloud or
 * the LAN. Rows are found by rendering each adapter position and matching its name, so every
 * lookup gives a fresh view. Several checks read static AppUtils fields that the app's screens and
 * jobs share.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.view.ActivityMyDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.RobinDevice;

/** The device list (ActivityMyDevice) against the cloud and the lamp stand-ins, and the LAN jobs under it. */
public class DeviceListTest extends AppTestBase {

	/**
	 * Unless renamed, the tests expect OTHER to be listed as Lamp 02; FL is the cloud path whose
	 * recorded parameters show whether a switch went through the cloud.
	 */
	static final String OTHER = "RB0001000000AB02", ROW = "Lamp 01", FL = "/rainbow/api/RwFl";

	@Test
	public void theListShowsTheAccountsDevicesFromTheCloud() throws Exception {
		loggedIn();
		lampBound();
		bind(OTHER);
		// The device is renamed in the local database before the list opens, which is how the test
		// finds OTHER's row as Hall.
		AppUtils.databaseManager.changeDevicename(OTHER, "Hall");
		// The lamp is set on, guarded and scheduled; OTHER has no device connected to the cloud,
		// so getDevState reports it with dev_state 0 and its row stays offline.
		lamp.io = "11";
		lamp.guard = 1;
		lamp.onWeek = "01111100";
		openList(false);
		waitFor(() -> row(ROW) != null && row("Hall") != null);
		View lampRow = row(ROW), hall = row("Hall");
		assertEquals(text(R.string.online), shown(lampRow, R.id.is_online_tv));
		assertEquals(R.drawable.light_chandelier_on_icon, picture(lampRow));
		assertEquals(View.VISIBLE, lampRow.findViewById(R.id.thief_img).getVisibility());
		assertEquals(View.VISIBLE, lampRow.findViewById(R.id.clock_img).getVisibility());
		assertEquals(text(R.string.offline), shown(hall, R.id.is_online_tv));
		assertEquals(R.drawable.light_chandelier_off_icon, picture(hall));
		assertEquals(View.GONE, hall.findViewById(R.id.thief_img).getVisibility());
		assertEquals(View.GONE, hall.findViewById(R.id.clock_img).getVisibility());
	}

	@Test
	public void devicesTheCloudDropsLeaveTheListUntilTheEmptyTipShows() throws Exception {
		loggedIn();
		lampBound();
		bind(OTHER);
		ActivityMyDevice list = openList(false);
		waitFor(() -> rows() == 2);
		assertEquals(View.GONE, list.findViewById(R.id.tip_tv).getVisibility());
		// A removed binding drops out of the cloud's next getDevState answer; with none left the
		// cloud answers 20002, and the list is expected to empty and show tip_tv.
		cloud.bound.remove(OTHER);
		waitFor(() -> rows() == 1 && row(ROW) != null);
		cloud.bound.remove(LAMP);
		waitFor(() -> rows() == 0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.tip_tv).getVisibility());
	}

	@Test
	public void switchingALampFromItsRowGoesOverTheLan() throws Exception {
		loggedIn();
		lampBound();
		openList(true);
		// Taps start only after the LAN scan has stored the lamp's IP.
		waitFor(() -> LAMP_IP.equals(AppUtils.databaseManager.getDeviceLanIp(LAMP)) && row(ROW) != null);
		tap(ROW);
		waitFor(() -> "11".equals(lamp.io));
		assertEquals(R.drawable.light_chandelier_on_icon, picture(row(ROW)));
		tap(ROW);
		waitFor(() -> "00".equals(lamp.io));
		assertEquals(R.drawable.light_chandelier_off_icon, picture(row(ROW)));
		// Nothing recorded on FL means neither tap reached the cloud's switch path.
		assertNull(cloud.last.get(FL));
	}

	@Test
	public void aLitLedLampShowsOnAndItsRowSwitchesItOff() throws Exception {
		loggedIn();
		// Here io is one character; the test expects 7 to show the lamp on and a tap to write 0.
		RobinDevice led = another("RB0005000000AB03", 3, "7");
		openList(true);
		waitFor(() -> led.ip.equals(AppUtils.databaseManager.getDeviceLanIp(led.id)) && row("Lamp 03") != null);
		assertEquals(R.drawable.light_chandelier_on_icon, picture(row("Lamp 03")));
		tap("Lamp 03");
		waitFor(() -> "0".equals(led.io));
		assertEquals(R.drawable.light_chandelier_off_icon, picture(row("Lamp 03")));
	}

	@Test
	public void aLampOffTheLanIsSwitchedThroughTheCloudThenGetsTheOfflineTip() throws Exception {
		loggedIn();
		lampBound();
		openList(true);
		waitFor(() -> LAMP_IP.equals(AppUtils.databaseManager.getDeviceLanIp(LAMP)) && row(ROW) != null
				&& AppUtils.updateLanInfo == 0);
		lamp.stop(); // off the LAN, still linked to the cloud
		lamp.connect(cloud);
		// With the lamp off the LAN, this tap is expected to go through the cloud with mode 7, set
		// offLineTip's lanOfflineFlag to 1 and show no toast.
		tap(ROW);
		waitFor(() -> "11".equals(lamp.io) && AppUtils.offLineTip != null && AppUtils.offLineTip.lanOfflineFlag == 1);
		assertEquals("7", cloud.last.get(FL).get("mode"));
		assertEquals(LAMP, AppUtils.offLineTip.deviceId);
		assertNull(toast());
		// With the lamp no longer online, the cloud answers 20007, so the app should toast
		// device_offline_tip while the lamp keeps 11.
		cloud.online.remove(LAMP);
		tap(ROW);
		waitFor(() -> text(R.string.device_offline_tip).equals(toast()));
		assertEquals("6", cloud.last.get(FL).get("mode"));
		assertEquals("11", lamp.io);
	}

	@Test
	public void anOfflineLampThatAnswersOnTheLanTurnsOnline() throws Exception {
		loggedIn();
		lampBound();
		cloud.online.remove(LAMP); // the cloud lists it offline; on the LAN it is on
		lamp.io = "11";
		openList(false);
		waitFor(() -> text(R.string.offline).equals(status(ROW)));
		assertEquals(R.drawable.light_chandelier_off_icon, picture(row(ROW)));
		// With no active network the tap should toast pleasecheacknet and start no LAN scan.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		tap(ROW);
		assertEquals(text(R.string.pleasecheacknet), toast());
		assertEquals(0, AppUtils.updateLanInfo);
		shadowOf(connectivity()).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
		// On Wi-Fi the tap toasts at once; the LAN scan should then find the lamp, mark it online
		// and broadcast DEVICE_ONLINE_NOTICE, sending the lamp no command.
		tap(ROW);
		assertEquals(text(R.string.device_offline_tip), toast());
		waitFor(() -> text(R.string.online).equals(status(ROW)));
		assertEquals(R.drawable.light_chandelier_on_icon, picture(row(ROW)));
		assertEquals(LAMP_IP, AppUtils.databaseManager.getDeviceLanIp(LAMP));
		Intent notice = shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> "DEVICE_ONLINE_NOTICE".equals(sent.getAction())).findFirst().get();
		assertEquals(LAMP, notice.getStringExtra("DeviceId"));
		assertEquals("11", notice.getStringExtra("DeviceState"));
		assertTrue(lamp.commands.isEmpty());
		assertNull(cloud.last.get(FL));
	}

	@Test
	public void withoutTheCloudTheListShowsTheLanState() throws Exception {
		loggedIn();
		lampBound();
		RobinDevice other = another(OTHER, 3, "00");
		openList(false);
		waitFor(() -> text(R.string.online).equals(status(ROW)) && text(R.string.online).equals(status("Lamp 02")));
		assertEquals(View.GONE, row(ROW).findViewById(R.id.thief_img).getVisibility());
		// With the cloud stopped, only LAN answers can bring these new states; other at 10 is
		// expected to show on.
		cloud.stop();
		lamp.io = "11";
		lamp.guard = 1;
		other.io = "10";
		waitFor(() -> row(ROW).findViewById(R.id.thief_img).getVisibility() == View.VISIBLE
				&& picture(row("Lamp 02")) == R.drawable.light_chandelier_on_icon);
		assertEquals(R.drawable.light_chandelier_on_icon, picture(row(ROW)));
		assertEquals(text(R.string.online), status(ROW));
		assertEquals(text(R.string.online), status("Lamp 02"));
	}

	@Test
	public void aLampOffTheCloudStaysOnlineWhileItAnswersOnTheLan() throws Exception {
		loggedIn();
		lampBound();
		openList(true);
		waitFor(() -> LAMP_IP.equals(AppUtils.databaseManager.getDeviceLanIp(LAMP)) && row(ROW) != null
				&& AppUtils.updateLanInfo == 0);
		lamp.stop(); // off the cloud and the LAN: one ping missed
		pollNow();
		// deviceoffLanmap counts missed LAN pings as strings: 1 after a miss, 0 once the lamp
		// answers, and 2 after the next miss.
		waitFor(() -> "1".equals(AppUtils.deviceoffLanmap.get(LAMP)));
		lamp.start(); // back on the LAN only: the next ping answers
		waitFor(() -> "0".equals(AppUtils.deviceoffLanmap.get(LAMP)));
		assertEquals(text(R.string.online), status(ROW));
		lamp.stop(); // gone again: offline from the third miss on
		pollNow();
		waitFor(() -> "2".equals(AppUtils.deviceoffLanmap.get(LAMP)));
		// After two misses the database still records the lamp as online, 1.
		assertEquals("1", AppUtils.databaseManager.getDeviceOnlineState(LAMP));
		waitFor(() -> text(R.string.offline).equals(status(ROW)));
	}

	@Test
	public void aConnectionToANetworkRefreshesTheLanState() throws Exception {
		loggedIn();
		lampBound();
		AppUtils.myip = "0.0.0.0"; // started on mobile data; Wi-Fi (at MYIP) connects below
		cloud.online.remove(LAMP);
		openList(false);
		waitFor(() -> text(R.string.offline).equals(status(ROW)));
		// Both networks are reported disconnected; idling the main looper lets the app's receiver
		// run before updateLanInfo is checked.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AppUtils.updateLanInfo); // a disconnect starts no LAN scan
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> text(R.string.online).equals(status(ROW)));
		assertEquals(LAMP_IP, AppUtils.databaseManager.getDeviceLanIp(LAMP));
	}

	/** The list as the app opens it; lan: whether it comes back to the foreground (a LAN scan). */
	private ActivityMyDevice openList(boolean lan) {
		// Set before launch; tests that pass true then wait for the lamp's LAN IP, while those
		// that pass false rely on the cloud.
		AppUtils.isForeground = !lan;
		return shown = launch(ActivityMyDevice.class, new Intent());
	}

	private ActivityMyDevice shown;

	private final List<RobinDevice> others = new ArrayList<RobinDevice>();

	/** Another stand-in lamp at NET.n with its channels at io, linked to the cloud and bound. */
	private RobinDevice another(String id, int n, String io) throws Exception {
		RobinDevice other = new RobinDevice(id, NET + n, 3);
		other.io = io;
		other.start();
		others.add(other);
		other.connect(cloud);
		bind(id);
		return other;
	}

	@After
	public void stopOthers() {
		for (RobinDevice other : others) {
			other.stop();
		}
	}

	/** Makes the list ask the cloud at once, as it does after a re-login. */
	private void pollNow() {
		app.sendBroadcast(new Intent("RELOGIN_NOTICE"));
	}

	private ListView list() {
		return (ListView) shown.findViewById(R.id.device_listview);
	}

	private int rows() {
		return list().getAdapter().getCount();
	}

	private View row(String name) {
		for (int i = 0; i < rows(); i++) {
			// A null convertView makes the adapter build a new row, so a returned View shows the
			// state at the time of the call, and tests look rows up again after a change.
			View row = list().getAdapter().getView(i, null, list());
			if (name.equals(shown(row, R.id.devicename_tv))) {
				return row;
			}
		}
		return null;
	}

	private String status(String name) {
		View row = row(name);
		// Returns null rather than throwing when no row has the name yet, so waitFor conditions
		// keep polling.
		return row == null ? null : shown(row, R.id.is_online_tv);
	}

	private void tap(String name) {
		row(name).findViewById(R.id.relativeLayout).performClick();
	}

	private static String shown(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int picture(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.device_img)).getBackground()).getCreatedFromResId();
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
	}
}
