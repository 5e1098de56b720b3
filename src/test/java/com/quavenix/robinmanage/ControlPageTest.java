/*
 * Drives the device list and the control page opened from it, and checks each action against what
 * the RobinDevice lamp and the DeviceCloud record. Screens are opened and closed by hand through a
 * stack, screens, with the top at the head: open() pauses the current top before pushing the new
 * screen, and back() pops finished screens and resumes the one below, as Android would. list()
 * logs in, binds the lamp and opens the list as the bottom screen. controlPage() then waits until
 * the LAN scan has stored the lamp's address before tapping its row. The final two tests hold back
 * the cloud's answers until the page they belong to has been closed.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.view.ActivityMyDevice;
import com.quavenix.robinmanage.viewpart.CircleAlarm;
import com.quavenix.robinmanage.viewpart.RobinFragmetAdapter;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RobinDevice;

/**
 * The control page (FragmentActivityManageLight, opened from the device list) and the screens it
 * opens, run against the stand-in lamp on the LAN and the cloud stand-in.
 */
public class ControlPageTest extends AppTestBase {

	/** The screens open, top first; all but the top are paused. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/** The app starts in the background (so the list scans the LAN), with no newer app version. */
	@Before
	public void appComesToTheForeground() {
		// Marking the app as backgrounded makes the list run its LAN scan when it opens; version
		// "1.0" keeps the update dialog from covering the screens.
		AppUtils.isForeground = false;
		cloud.appVersion = "1.0";
	}

	@After
	public void leaveTheApp() {
		if (!screens.isEmpty()) {
			// Only the top screen is still resumed; open() has already paused the ones below it.
			screens.peek().pause();
		}
	}

	@Test
	public void mainControlSwitchesTheLampAndStepsItsTubes() throws Exception {
		View main = page(controlPage(), 1);
		TextView mode = main.findViewById(R.id.mode_tip);
		// Each tap waits until the lamp reports the given channel string, so the mode text is
		// checked only after the command has arrived.
		tap(main, R.id.squareLayout, "11");
		assertEquals(text(R.string.MODE_AB_NAME), mode.getText().toString());
		assertEquals(R.drawable.light_chandelier_on, picture(main.findViewById(R.id.light_state_img)));
		tap(main, R.id.mode_right_RelativeLayout, "10");
		assertEquals(text(R.string.MODE_A_NAME), mode.getText().toString());
		tap(main, R.id.mode_right_RelativeLayout, "01");
		assertEquals(text(R.string.MODE_B_NAME), mode.getText().toString());
		tap(main, R.id.mode_left_RelativeLayout, "10");
		tap(main, R.id.squareLayout, "00");
		assertEquals(text(R.string.MODE_OFF_NAME), mode.getText().toString());
		assertEquals(R.drawable.light_chandelier_off, picture(main.findViewById(R.id.light_state_img)));
	}

	@Test
	public void anOfflineLampGetsTheOfflineTipAndNoCommand() throws Exception {
		// The lamp is stopped before the list opens, so the scan never finds it, and the row is
		// opened directly rather than through controlPage.
		lamp.stop();
		Activity page = open(list(), 0);
		View main = page(page, 1);
		assertEquals(text(R.string.offline), textOf(main, R.id.online_tip_tv));
		main.findViewById(R.id.squareLayout).performClick();
		run(1000);
		assertEquals(text(R.string.device_offline_tip), toast());
		// Neither the lamp nor the cloud's RwFl path may receive the command.
		assertTrue(lamp.commands.isEmpty());
		assertNull(cloud.last.get("/rainbow/api/RwFl"));
	}

	@Test
	public void ledLampBrightnessAndChannelsReachTheLamp() throws Exception {
		lampOfKind("RB0006000000AB06");
		View main = page(controlPage(), 1);
		TextView mode = main.findViewById(R.id.mode_tip);
		tap(main, R.id.mode_up_RelativeLayout, "11");
		assertEquals(text(R.string.MODE_AB_NAME), mode.getText().toString());
		tap(main, R.id.mode_right_RelativeLayout, "a0");
		assertEquals(text(R.string.MODE_A_NAME), mode.getText().toString());
		tap(main, R.id.mode_down_RelativeLayout, "90");
		tap(main, R.id.mode_left_RelativeLayout, "aa");
		assertEquals(text(R.string.MODE_AB_NAME), mode.getText().toString());
		// a poll stores no mode: the lit lamp keeps it, and one tap turns it off
		waitFor(() -> "".equals(AppUtils.databaseManager.getDeviceMode(lamp.id)));
		run(1000);
		assertEquals(text(R.string.MODE_AB_NAME), mode.getText().toString());
		tap(main, R.id.squareLayout, "00");
	}

	@Test
	public void oneChannelLedTakesItsBrightness() throws Exception {
		lampOfKind("RB0005000000AB05");
		View main = page(controlPage(), 1);
		tap(main, R.id.mode_up_RelativeLayout, "1");
		assertEquals(text(R.string.MODE_ON_NAME), textOf(main, R.id.mode_tip));
	}

	@Test
	public void delayOffCountsDownAndTheLampGoesOff() throws Exception {
		Activity page = controlPage();
		View delay = page(page, 0), main = page(page, 1);
		CircleAlarm dial = delay.findViewById(R.id.alarm);
		delay.findViewById(R.id.imageview1).performClick();
		run(500);
		// With the lamp off, pressing the preset must leave the dial's progress at zero.
		assertEquals("the lamp is off: the preset does nothing", 0, progress(dial));
		tap(main, R.id.squareLayout, "11");
		delay.findViewById(R.id.imageview1).performClick();
		// delayOffAt becomes positive once the lamp has taken a delay-off command.
		waitFor(() -> lamp.delayOffAt > 0);
		assertTrue(progress(dial) > 0);
		// Passes only after the delay has expired and the lamp reports its channels off, as shown
		// by ioState starting with "00,", with the page showing the off mode.
		waitFor(() -> lamp.ioState().startsWith("00,")
				&& text(R.string.MODE_OFF_NAME).equals(textOf(main, R.id.mode_tip)));
		assertEquals(0, progress(dial));
	}

	@Test
	public void theDelayDialShowsTheSecondsItSends() throws Exception {
		Activity page = controlPage();
		CircleAlarm dial = page(page, 0).findViewById(R.id.alarm);
		tap(page(page, 1), R.id.squareLayout, "11");
		// dragged just past a sixth of the ring, which is 10 s, and held there
		float c = Math.min(dial.getWidth(), dial.getHeight()) / 2f, a = (float) (Math.PI * (-1 / 6.0 + 1 / 1200.0));
		// The touch point is at 0.8 of the radius: x ≈ c + 0.694c and y ≈ c − 0.398c.
		float x = c + 0.8f * c * (float) Math.cos(a), y = c + 0.8f * c * (float) Math.sin(a);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE}) {
			dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		String[] shown = new String[1];
		// The canvas keeps only the last string the dial draws, which is the number shown in its
		// centre.
		dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				shown[0] = text;
			}
		});
		assertEquals("10", shown[0]);
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		waitFor(() -> lamp.delayOffAt > 0);
		// Adding 500 ms rounds the remaining time to the nearest second: for example, 9,800 ms
		// left gives (9800 + 500) / 1000 = 10.
		assertEquals(10, (lamp.delayOffAt - System.currentTimeMillis() + 500) / 1000);
	}

	@Test
	public void guardModeFromTheSettingsSwitchAndTheGuardScreen() throws Exception {
		ActivityMyDevice list = list();
		Activity page = controlPage();
		View settings = page(page, 2);
		// Row 3 of the settings page holds the guard switch; its switch view is clicked, not the
		// row.
		row(settings, 3).findViewById(R.id.switch_on_off).performClick();
		waitFor(() -> lamp.guard == 1 && text(R.string.guard_open_tip).equals(toast()));
		assertEquals(View.VISIBLE, page(page, 1).findViewById(R.id.guard_img).getVisibility());
		pressBack();
		// The list row shows the guard icon only after the control page has been closed and the
		// list has resumed.
		waitFor(() -> row(list, 0).findViewById(R.id.thief_img).getVisibility() == View.VISIBLE);

		// Clicking the whole of row 3, instead of its switch, opens the separate guard screen.
		row(page(open(list, 0), 2), 3).performClick();
		TextView button = next().findViewById(R.id.switch_btn);
		assertEquals(text(R.string.close), button.getText().toString());
		button.performClick();
		waitFor(() -> lamp.guard == 0 && text(R.string.open).equals(button.getText().toString()));
		assertEquals(text(R.string.guard_close_tip), toast());
	}

	@Test
	public void weeklyClockGoesToTheLamp() throws Exception {
		ActivityMyDevice list = list();
		row(page(controlPage(), 2), 4).performClick();
		Activity clock = next();
		TextView state = clock.findViewById(R.id.alarm_on_time_state_tv), days = clock.findViewById(R.id.alarm_on_time_week_tv);
		state.performClick(); // no days used yet: the day picker opens
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		for (int day = 0; day < 5; day++) {
			// The first five entries of the day picker give the weekdays checked below.
			row(picker.getListView(), day).performClick();
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String weekdays = "Mon Tue Wed Thu Fri ";
		waitFor(() -> (text(R.string.already_open) + weekdays).equals(state.getText().toString() + days.getText()));
		state.performClick();
		assertEquals(text(R.string.already_close) + weekdays, state.getText().toString() + days.getText());
		state.performClick(); // the last days come back without the picker
		assertEquals(text(R.string.already_open) + weekdays, state.getText().toString() + days.getText());
		// The picker was not shown again: the latest alert dialog is still the same object.
		assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
		clock.findViewById(R.id.alarm_on_time_tv).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:30", textOf(clock.findViewById(android.R.id.content), R.id.alarm_on_time_tv));
		clock.findViewById(R.id.ok_tv).performClick();
		assertTrue(clock.isFinishing());
		// The lamp must receive "01111100" for the five chosen days; the off time stays unset, as
		// the next assertion shows.
		waitFor(() -> "01111100".equals(lamp.onWeek) && text(R.string.set_week_ok_tip).equals(toast()));
		assertEquals("7:30 00000000", lamp.onHour + ":" + lamp.onMinute + " " + lamp.offWeek);
		back();
		// back() closes the finished clock screen; pressBack then leaves the control page so the
		// list resumes and redraws its row.
		pressBack();
		waitFor(() -> row(list, 0).findViewById(R.id.clock_img).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theClockScreenIsTurnedWhileItsTimePickerShows() throws Exception {
		row(page(controlPage(), 2), 4).performClick();
		next().findViewById(R.id.alarm_on_time_tv).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		Dialog before = ShadowDialog.getLatestDialog();
		// Recreating the top screen while its time picker is open must bring up a new, showing
		// TimePickerDialog, not leave the old one.
		screens.peek().recreate();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof TimePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void renameAndPictureAreShownInTheListAndTheControlPage() throws Exception {
		ActivityMyDevice list = list();
		Activity page = controlPage();
		View main = page(page, 1), settings = page(page, 2);
		row(settings, 1).performClick();
		rename("Desk lamp");
		assertEquals(text(R.string.changdevicenamesuccess_tip), toast());
		back();
		waitFor(() -> "Desk lamp".equals(textOf(main, R.id.name_tv)));
		int toasts = ShadowToast.shownToastCount();
		row(settings, 1).performClick();
		// An empty name must be refused silently: no new toast appears and the old name stays.
		rename("");
		assertEquals(toasts, ShadowToast.shownToastCount());
		back();
		assertEquals("Desk lamp", textOf(main, R.id.name_tv));

		row(settings, 2).performClick();
		Activity photos = next();
		// Grid item 2 is the picture that the later checks expect as light_captain in both sizes.
		row(photos.findViewById(R.id.gridView), 2).findViewById(R.id.SquareLayout).performClick();
		photos.findViewById(R.id.ok_btn).performClick();
		assertEquals(text(R.string.modify_device_photo_success), toast());
		back();
		waitFor(() -> picture(main.findViewById(R.id.light_state_img)) == R.drawable.light_captain_off);
		pressBack();
		waitFor(() -> picture(row(list, 0).findViewById(R.id.device_img)) == R.drawable.light_captain_off_icon);
		assertEquals("Desk lamp", textOf(row(list, 0), R.id.devicename_tv));
	}

	@Test
	public void deviceSettingsResetTheWifiAndUnbindTheLamp() throws Exception {
		ActivityMyDevice list = list();
		row(page(controlPage(), 2), 5).performClick();
		Activity settings = next();
		// Rows 2 and 3 of the device settings list reset the lamp's Wi-Fi and unbind it, each
		// after a confirmation dialog.
		row(settings.findViewById(R.id.listview), 2).performClick();
		confirm();
		waitFor(() -> lamp.wifiResets == 1 && text(R.string.reset_success).equals(toast()));
		// cloud.last keeps the parameters of the latest request to each path.
		assertEquals("103", cloud.last.get("/rainbow/api/WifiRest").get("mode"));
		row(settings.findViewById(R.id.listview), 3).performClick();
		confirm();
		// Unbinding finishes the settings screen and removes LAMP from the cloud's bound devices.
		waitFor(() -> settings.isFinishing() && !cloud.bound.containsKey(LAMP));
		assertEquals(text(R.string.delete_device_success), toast());
		back();
		// back() also pops the control page, which has finished below the settings screen, so the
		// list resumes with no rows and shows its tip.
		waitFor(() -> list.findViewById(R.id.tip_tv).getVisibility() == View.VISIBLE);
		assertEquals(0, ((AdapterView<?>) list.findViewById(R.id.device_listview)).getCount());
	}

	@Test
	public void noSuchDeviceAnswersThatComeAfterTheControlPageIsLeftAreDropped() throws Exception {
		Activity page = controlPage();
		View delay = page(page, 0), main = page(page, 1);
		tap(main, R.id.squareLayout, "11"); // lit, so that the delay-off preset acts
		lamp.stop();
		// With the lamp down and unbound, both requests below go to the cloud and get negative
		// answers; clearing last lets asked() see only these new requests.
		cloud.bound.remove(LAMP);
		cloud.last.clear();
		delay.findViewById(R.id.imageview1).performClick();
		main.findViewById(R.id.squareLayout).performClick();
		asked("/rainbow/api/RwDelayOff");
		asked("/rainbow/api/RwFl");
		pressBack();
		// There is no assertion after this; the test passes as long as delivering the late answers
		// to the closed pages throws nothing.
		run(1000); // the answers reach the pages once they are gone
	}

	@Test
	public void anOfflineAnswerToTheGuardSwitchThatComesAfterTheControlPageIsLeftIsDropped() throws Exception {
		Activity page = controlPage();
		lamp.stop();
		cloud.last.clear();
		row(page(page, 2), 3).findViewById(R.id.switch_on_off).performClick();
		asked("/rainbow/api/guard");
		pressBack();
		run(1000); // the answer reaches the settings page once it is gone
	}

	/** Waits until the cloud is asked for path, without running the main thread, so its answer waits. */
	private void asked(String path) throws Exception {
		// Only the test thread sleeps here, and the main looper is not idled, so the app's answer
		// callbacks stay queued until pressBack has run. The wait fails after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !cloud.last.containsKey(path); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Taps a control and waits until the lamp's channels read io. */
	private void tap(View page, int id, String io) throws Exception {
		page.findViewById(id).performClick();
		waitFor(() -> lamp.io.equals(io));
	}

	private void rename(String name) throws Exception {
		Activity rename = next();
		((EditText) rename.findViewById(R.id.devicename_et)).setText(name);
		rename.findViewById(R.id.ok_btn).performClick();
		waitFor(rename::isFinishing);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Page i of the control page: 0 delay-off, 1 main control, 2 settings. */
	private static View page(Activity control, int i) {
		ViewPager pager = control.findViewById(R.id.viewpager);
		// Returns the view of fragment i taken from the pager's adapter, whether or not that page
		// is currently shown.
		return ((RobinFragmetAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/** Row i of a list, grid or dialog list, or of the list inside a page. */
	private static View row(View view, int i) {
		AdapterView<?> rows = (AdapterView<?>) (view instanceof AdapterView ? view : view.findViewById(R.id.listview));
		// Builds a new row from the adapter's current data, not the view on screen; clicking it
		// runs the listeners that the adapter attaches.
		return rows.getAdapter().getView(i, null, rows);
	}

	private static View row(ActivityMyDevice list, int i) {
		return row(list.findViewById(R.id.device_listview), i);
	}

	private static String textOf(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int picture(View view) {
		// Returns the resource id that the view's background drawable was created from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static int progress(CircleAlarm dial) throws Exception {
		// mProgress is read by reflection because the checks need the dial's raw progress value.
		Field progress = CircleAlarm.class.getDeclaredField("mProgress");
		progress.setAccessible(true);
		return progress.getInt(dial);
	}

	/** The stand-in lamp replaced by one of another kind, at NET.3. */
	private void lampOfKind(String id) throws Exception {
		// The lamp in the field is stopped before it is replaced; teardown only stops the new one.
		lamp.stop();
		lamp = new RobinDevice(id, NET + "3", 3);
		lamp.start();
		lamp.connect(cloud);
	}

	/** Logs in with the lamp bound and opens the device list, once it shows the lamp's row. */
	private ActivityMyDevice list() throws Exception {
		if (!screens.isEmpty()) {
			// The list is always the first screen pushed, so it lies at the bottom of the stack.
			return (ActivityMyDevice) screens.getLast().get();
		}
		loggedIn();
		// Binds lamp.id, not LAMP, so a lamp replaced by lampOfKind is the one that is listed.
		bind(lamp.id);
		ActivityMyDevice list = (ActivityMyDevice) open(new Intent(app, ActivityMyDevice.class));
		waitFor(() -> ((AdapterView<?>) list.findViewById(R.id.device_listview)).getCount() == 1);
		return list;
	}

	/** The list's lamp row tapped, once the LAN scan has found the lamp. */
	private Activity controlPage() throws Exception {
		ActivityMyDevice list = list();
		// Waiting for the scan to store the lamp's LAN address means that the control page's
		// commands have a LAN address to use.
		waitFor(() -> lamp.ip.equals(AppUtils.databaseManager.getDeviceLanIp(lamp.id)));
		return open(list, 0);
	}

	private Activity open(ActivityMyDevice list, int i) throws Exception {
		row(list, i).performClick();
		return next();
	}

	/** Opens the screen the app started last, pausing the one below, as Android does. */
	private Activity next() throws Exception {
		Intent[] next = new Intent[1];
		// The intent is removed from the queue as it is read, so each started screen is opened
		// only once.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return open(next[0]);
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		if (!screens.isEmpty()) {
			// The screen below is paused before the new one is built, matching Android's order of
			// calls.
			screens.peek().pause();
		}
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.push(controller);
		return controller.get();
	}

	private void pressBack() {
		// onBackPressed is expected to finish the top screen; back() asserts that it has done so.
		screens.peek().get().onBackPressed();
		back();
	}

	/** The top screen has finished: it goes, with any finished below it, and the next comes back. */
	private void back() {
		assertTrue(screens.peek().get().isFinishing());
		// The top screen is still resumed, so it is paused before being stopped and destroyed.
		screens.pop().pause().stop().destroy();
		while (screens.peek().get().isFinishing()) {
			// Screens below the top were already paused when the top was opened, so they are only
			// stopped and destroyed.
			screens.pop().stop().destroy();
		}
		assertFalse(screens.isEmpty());
		// The new top screen was paused when the next screen opened over it, so resuming it
		// restarts its work, such as refreshing the list.
		screens.peek().resume();
	}
}
