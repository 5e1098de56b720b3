/*
 * Sets up each Robolectric test with a DeviceCloud server, a RobinDevice lamp connected to it, and
 * a phone that reports Wi-Fi address MYIP, and tears them down again afterwards. startStandIns
 * must run before anything else because it points Config.BaseIp at the cloud and resets the static
 * state of AppUtils and DatabaseManager left by earlier tests. Subclasses then build up state in
 * order: account(), loggedIn() and bind() each wait for the cloud's answer through Answer before
 * returning. Screens opened with launch() or openNext() are recorded in launched so that
 * stopStandIns can pause them.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quavenix.robinmanage.db.DBHelper;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import com.sun.net.httpserver.HttpServer;

import standin.DeviceCloud;
import standin.RobinDevice;
import www.robinwatch.squid.Config;
import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

/**
 * Runs the app in Robolectric beside the cloud stand-in and one stand-in lamp (a two-tube
 * fluorescent lamp at NET.2), with the phone on Wi-Fi at NET.1. NET is 127.0.0 unless the
 * system property robin.net names another loopback /24 (e.g. -Drobin.net=127.0.5.), so that
 * runs side by side keep apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String LAMP = "RB0001000000AB01", PHONE = "13800000001", PWD = "secret1";
	public static final String NET = System.getProperty("robin.net", "127.0.0."), MYIP = NET + "1", LAMP_IP = NET + "2";

	public DeviceCloud cloud;
	/**
	 * Built per test instance; tests may replace it, and stopStandIns stops whichever lamp the
	 * field then holds.
	 */
	public RobinDevice lamp = new RobinDevice(LAMP, LAMP_IP, 3);
	public AppUtils app;

	@Before
	public void startStandIns() throws Exception {
		// The cloud must be running before BaseIp can name its port and before the lamp connects
		// to it.
		cloud = new DeviceCloud().start(0);
		Config.BaseIp = "127.0.0.1:" + cloud.port;
		lamp.start();
		lamp.connect(cloud);
		app = (AppUtils) RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi shadow gives the app MYIP as its own address, on the same /24 as LAMP_IP, so
		// the app's LAN lookups can reach the lamp.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName(MYIP));
		shadowOf(info).setSSID("robin-lan");
		shadowOf(wifi).setConnectionInfo(info);
		// These AppUtils fields are static and survive from one test to the next in the same JVM,
		// so each is reset here to a known starting value.
		AppUtils.myip = MYIP;
		AppUtils.updateLanInfo = 0;
		AppUtils.deviceoffLanmap = null;
		AppUtils.deviceCtlTime = 0;
		AppUtils.offLineTip = null;
		// The database singleton outlives a test's application; give it this one's.
		Field instance = DatabaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field by reflection lets initializeInstance build the manager on
		// this test's application and database.
		instance.set(null, null);
		DatabaseManager.initializeInstance(new DBHelper(app));
		AppUtils.databaseManager = DatabaseManager.getInstance();
	}

	@After
	public void stopStandIns() throws Exception {
		// Pause what launch() started, so that no screen of this test polls on into the next one.
		for (ActivityController<?> screen : launched) {
			try {
				// A screen may already be paused; the exception from pausing it again is ignored
				// so the remaining screens still get paused.
				screen.pause();
			} catch (RuntimeException alreadyPaused) {
			}
		}
		launched.clear();
		// A LAN scan still running would write to the next test's database.
		for (long end = System.currentTimeMillis() + 5000; AppUtils.updateLanInfo == 1
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		lamp.stop();
		cloud.stop();
		if (proxy != null) {
			// A delay of 0 stops the proxy at once; the proxy is only set when a test called
			// cloudBehindAFailingProxy.
			proxy.stop(0);
		}
	}

	HttpServer proxy;

	/** From now on the cloud is reached through a proxy that answers every request with its 502 page, not JSON. */
	public void cloudBehindAFailingProxy() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to set BaseIp.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes("utf-8");
			// The Content-Length equals the page's byte count, so the client sees a complete HTML
			// body with status 502.
			exchange.sendResponseHeaders(502, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		proxy.start();
		Config.BaseIp = "127.0.0.1:" + proxy.getAddress().getPort();
	}

	/** Runs the main looper until the condition holds, for at most 20 s of real time. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition, so the condition is always tried at
		// least once, even when a long idle has already used up the time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling the main looper runs the callbacks that the app's background work has posted,
			// so results become visible to the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Lets the app run for ms of real time. */
	public static void run(long ms) throws Exception {
		// For example, run(1000) idles the looper about fifty times, once every 20 ms, until a
		// second has passed.
		final long end = System.currentTimeMillis() + ms;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/**
	 * Static, and emptied in stopStandIns, so each test starts with an empty list.
	 */
	static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		launched.add(controller);
		return controller.get();
	}

	/** Opens the screen that the app last started, as Android would. */
	@SuppressWarnings("unchecked")
	public Activity openNext() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity also removes the intent from the queue, so each started
				// screen is opened only once.
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		return launch(screen, next[0]);
	}

	/** The account PHONE/PWD registered in the cloud, nothing saved on the phone. */
	public void account() throws Exception {
		Squid squid = new Squid();
		Answer asked = new Answer(), registered = new Answer();
		// The request for an SMS code comes first, and its answer is awaited, so that cloud.sms
		// holds PHONE's code before register reads it.
		squid.askMsgNum(PHONE, asked);
		asked.json();
		squid.register(PHONE, PWD, cloud.sms.get(PHONE), registered);
		// "10000" is the code the cloud returns for a successful registration.
		assertEquals("10000", registered.json().getString("code"));
	}

	/** account(), logged in as ActivityLogin saves it. */
	public void loggedIn() throws Exception {
		account();
		Squid squid = new Squid();
		Answer login = new Answer();
		// The token and user id from this login are copied into AppUtils and the preferences, so
		// later cloud calls made by the app use this session.
		squid.Login(PHONE, PWD, "test", login);
		JSONObject result = login.json().getJSONObject("result");
		AppUtils.user_id = result.getInt("user_id");
		AppUtils.token = result.getString("token");
		// Mode 0 is Context.MODE_PRIVATE; commit() writes synchronously, so the values are stored
		// before any screen reads them.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("user_id", AppUtils.user_id)
				.putString("token", AppUtils.token).putString("user_name", PHONE).putString("pwd", PWD).commit();
		AppUtils.databaseManager.saveUserinfomation(AppUtils.user_id, PHONE, "", "");
		app.saveTokenTime();
	}

	/** The stand-in lamp bound to the logged-in account in the cloud. */
	public void lampBound() throws Exception {
		bind(LAMP);
	}

	/** The device id bound to the logged-in account in the cloud. */
	public void bind(String id) throws Exception {
		Answer bound = new Answer();
		// The answer is awaited but not checked; bind only guarantees that the cloud has replied
		// before the test continues.
		new Squid().bindDevice("" + AppUtils.user_id, id, AppUtils.token, bound);
		bound.json();
	}

	/** The answer of one Squid call, waited for. */
	public static class Answer implements HttpCallback {
		/**
		 * Callbacks may arrive on any thread; the blocking queue hands the result to the test
		 * thread.
		 */
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void excute(String result) {
			// String.valueOf turns a null result into the text "null", because the queue rejects
			// null elements.
			queue.add(String.valueOf(result));
		}

		public JSONObject json() throws Exception {
			// Waits at most 20 s for the answer; if none arrives, poll returns null and no
			// JSONObject is built from it.
			return new JSONObject(queue.poll(20, TimeUnit.SECONDS));
		}
	}

	public static String toast() {
		// Returns the text of the most recent toast shown in this test, or null when none has been
		// shown.
		return ShadowToast.getTextOfLatestToast();
	}

	public String text(int id) {
		return app.getString(id);
	}
}
