/*
 * Drives the account screens through AppTestBase helpers. The recurring pattern is: type into
 * fields, tap a view and wait for a given toast, then check what the test cloud recorded in
 * cloud.last, what landed in the shared preferences, and what the SDK's Login returns for a
 * password. Field checks are tested in their order, and cloud.last is cleared or asserted empty to
 * prove that a refused tap never reached the cloud. offline(true) must be paired with a later
 * offline(false), because the second call restores the network info the first one saved.
 * tapWhileCloudDown sends calls through a failing proxy and then points Config.BaseIp back at the
 * cloud.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.view.*;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import www.robinwatch.squid.Config;
import www.robinwatch.squid.Squid;

/** Account jobs (jobs.md 1.2-1.4, 1.15, 1.16): each through its screens, against the cloud stand-in. */
public class AccountTest extends AppTestBase {

	/**
	 * cloud.last is keyed by request path under API. NEW_PWD has eight characters, while the
	 * five-character "12345" and "short" fail the password length checks.
	 */
	static final String API = "/rainbow/api/", NEW_PWD = "newpass9";
	/**
	 * This is the network info that offline(true) removed. It stays null until then.
	 */
	NetworkInfo online;

	@Test
	public void logInOpensTheDeviceListAndSavesTheAccount() throws Exception {
		account();
		Activity login = start(ActivityLogin.class);
		type(login, R.id.username_et, PHONE);
		type(login, R.id.password_et, PWD);
		tap(login, R.id.login_btn, R.string.loginsuccess);
		// The login saved a fresh token time, less than a minute old.
		assertTrue(System.currentTimeMillis() - AppUtils.databaseManager.getTokenTime(1) < 60000);
		assertTrue(openNext() instanceof ActivityMyDevice);
		assertTrue(login.isFinishing());
		SharedPreferences p = prefs();
		assertEquals(1, p.getInt("user_id", 0));
		assertEquals(PHONE, p.getString("user_name", ""));
		// Neither the user table's pwd column nor any oprate_info value holds the password.
		SQLiteDatabase db = AppUtils.databaseManager.openDatabase(); // the password stays out of it
		assertEquals("", DatabaseUtils.stringForQuery(db, "select pwd from user where user_id = 1", null));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "oprate_info", "value = ?", new String[] { PWD }));
		AppUtils.databaseManager.closeDatabase();
		Answer devices = new Answer();
		new Squid().getDevices("1", p.getString("token", ""), devices);
		assertEquals("20002", devices.json().getString("code")); // a token the cloud knows; no lamp yet
	}

	@Test
	public void loginChecksItsFieldsAndShowsAWrongPassword() throws Exception {
		account();
		Activity login = start(ActivityLogin.class);
		offline(true);
		// The network check comes before any field check: the fields are still empty here.
		tap(login, R.id.login_btn, R.string.pleasecheacknet);
		offline(false);
		tap(login, R.id.login_btn, R.string.pleaseInputUsername);
		type(login, R.id.username_et, PHONE);
		tap(login, R.id.login_btn, R.string.pleaseInputPassword);
		// None of the refused taps sent a login.
		assertNull(cloud.last.get(API + "login"));
		type(login, R.id.password_et, "wrong1");
		tap(login, R.id.login_btn, R.string.loginerron);
		// The default 0 is returned because no user id was saved.
		assertEquals(0, prefs().getInt("user_id", 0));
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerWithTheSmsCodeLogsInAndOpensTheDeviceList() throws Exception {
		// No account() call is made, so PHONE is not yet registered with the cloud.
		Activity login = start(ActivityLogin.class);
		login.findViewById(R.id.newuser_tv).performClick();
		Activity register = openNext();
		type(register, R.id.username_et, PHONE);
		tap(register, R.id.getRegMsgBtn, R.string.getmsgnumsuccess_tip);
		// cloud.sms holds the code the cloud sent to PHONE.
		fill(register, NEW_PWD, NEW_PWD, cloud.sms.get(PHONE));
		tap(register, R.id.register_btn, R.string.registersuccess);
		assertTrue(openNext() instanceof ActivityMyDevice);
		assertTrue(register.isFinishing() && login.isFinishing());
		assertEquals(1, prefs().getInt("user_id", 0));
		assertEquals(NEW_PWD, prefs().getString("pwd", ""));
		// The account now exists on the cloud with the new password.
		assertEquals("10000", loginCode(NEW_PWD));
	}

	@Test
	public void registerChecksItsFieldsTheCountdownAndAnExistingUser() throws Exception {
		Activity register = start(ActivityRegister.class);
		// Ten digits is rejected by both buttons before any SMS request goes out.
		type(register, R.id.username_et, "1380000000");
		tap(register, R.id.getRegMsgBtn, R.string.phonenumerro_tip);
		tap(register, R.id.register_btn, R.string.phonenumerro_tip);
		assertNull(cloud.last.get(API + "getSmsIdentificationCode"));
		type(register, R.id.username_et, PHONE);
		tapWhileCloudDown(register, R.id.getRegMsgBtn, R.string.getmsgnumerro_tip);
		tap(register, R.id.getRegMsgBtn, R.string.getmsgnumsuccess_tip);
		// Cleared so that the later isEmpty check covers only the taps that follow.
		cloud.last.clear();
		tap(register, R.id.getRegMsgBtn, R.string.get_authnum_tip); // the countdown, not asking again
		// The steps that follow check the password length, then whether the two passwords match,
		// then the code length (six digits pass, five fail), and then the network. Each refusal
		// shows its own toast.
		fill(register, "12345", "12345", "123456");
		tap(register, R.id.register_btn, R.string.password_tip);
		fill(register, PWD, NEW_PWD, "123456");
		tap(register, R.id.register_btn, R.string.password_ensure_tip);
		fill(register, PWD, PWD, "12345");
		tap(register, R.id.register_btn, R.string.authNum_lentip);
		offline(true);
		tap(register, R.id.register_btn, R.string.pleasecheacknet);
		offline(false);
		assertTrue(cloud.last.isEmpty());
		// Registering the number in the cloud now makes the next register call come back as an
		// existing user.
		account(); // the number is taken meanwhile
		fill(register, PWD, PWD, "123456");
		tap(register, R.id.register_btn, R.string.registererro_userexit);
		assertFalse(register.isFinishing());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
		account();
		// Otherwise the cloud would still be inside its resend window for the SMS that account()
		// just asked for.
		smsSentLongAgo();
		Activity login = start(ActivityLogin.class);
		login.findViewById(R.id.forgetpwd_tv).performClick();
		Activity forget = openNext();
		type(forget, R.id.username_et, PHONE);
		tap(forget, R.id.getRegMsgBtn, R.string.getmsgnumsuccess_tip);
		fill(forget, NEW_PWD, NEW_PWD, cloud.sms.get(PHONE));
		tap(forget, R.id.register_btn, R.string.set_newpwd_success);
		assertTrue(forget.isFinishing());
		assertEquals("10000", loginCode(NEW_PWD));
		// The old password is now refused with 20003.
		assertEquals("20003", loginCode(PWD));
	}

	@Test
	public void forgetPasswordChecksItsFieldsTheCodeAndTheCountdown() throws Exception {
		account(); // its code was asked just now
		Activity forget = start(ActivityForgetPwd.class);
		// Twelve digits is refused just as ten are.
		type(forget, R.id.username_et, "138000000011");
		tap(forget, R.id.getRegMsgBtn, R.string.phonenumerro_tip);
		tap(forget, R.id.register_btn, R.string.phonenumerro_tip);
		type(forget, R.id.username_et, PHONE);
		tap(forget, R.id.getRegMsgBtn, R.string.get_authnum_tip); // the cloud's 20008
		tapWhileCloudDown(forget, R.id.getRegMsgBtn, R.string.getmsgnumerro_tip);
		// Moves the earlier SMS out of the resend window so the next request succeeds.
		smsSentLongAgo();
		tap(forget, R.id.getRegMsgBtn, R.string.getmsgnumsuccess_tip);
		cloud.last.clear();
		tap(forget, R.id.getRegMsgBtn, R.string.get_authnum_tip); // the countdown, not asking again
		fill(forget, NEW_PWD, "short", "123456");
		tap(forget, R.id.register_btn, R.string.password_tip);
		fill(forget, NEW_PWD, NEW_PWD + "x", "123456");
		tap(forget, R.id.register_btn, R.string.password_ensure_tip);
		fill(forget, NEW_PWD, NEW_PWD, "12345");
		tap(forget, R.id.register_btn, R.string.authNum_lentip);
		offline(true);
		tap(forget, R.id.register_btn, R.string.pleasecheacknet);
		offline(false);
		assertTrue(cloud.last.isEmpty());
		// Any six-digit code other than the sent one will do: "000000", or "000001" if that was
		// the sent code.
		String wrong = cloud.sms.get(PHONE).equals("000000") ? "000001" : "000000";
		fill(forget, NEW_PWD, NEW_PWD, wrong);
		tap(forget, R.id.register_btn, R.string.set_newpwd_fail);
		assertFalse(forget.isFinishing());
		// A failed reset leaves the old password working.
		assertEquals("10000", loginCode(PWD));
	}

	@Test
	public void changeThePasswordFromAboutLogsInWithTheNewOne() throws Exception {
		loggedIn();
		Activity about = start(ActivityAbout.class);
		about.findViewById(R.id.about_pwd_RelativeLayout).performClick();
		Activity modify = openNext();
		type(modify, R.id.oldpwd_et, PWD);
		type(modify, R.id.password_et, NEW_PWD);
		type(modify, R.id.ensurepassword_et, NEW_PWD);
		tap(modify, R.id.ok_btn, R.string.modify_pwd_success);
		assertTrue(modify.isFinishing());
		// After the change the app logs in again with the new password, which renews the token
		// saved below.
		assertEquals(NEW_PWD, cloud.last.get(API + "login").get("pwd"));
		assertEquals(NEW_PWD, prefs().getString("pwd", ""));
		assertEquals(AppUtils.token, prefs().getString("token", ""));
		assertEquals("20003", loginCode(PWD));
	}

	@Test
	public void changePasswordChecksItsFieldsAndTheOldPassword() throws Exception {
		loggedIn();
		Activity modify = start(ActivityModifyPassword.class);
		offline(true);
		tap(modify, R.id.ok_btn, R.string.pleasecheacknet);
		offline(false);
		type(modify, R.id.oldpwd_et, "12345");
		// The old password is length-checked first. Then an empty confirm field also gives
		// password_tip, and only then is a mismatch reported.
		tap(modify, R.id.ok_btn, R.string.password_tip);
		type(modify, R.id.oldpwd_et, PWD);
		type(modify, R.id.password_et, NEW_PWD);
		tap(modify, R.id.ok_btn, R.string.password_tip);
		type(modify, R.id.ensurepassword_et, NEW_PWD + "x");
		tap(modify, R.id.ok_btn, R.string.please_be_sure_newpwd);
		// Every refusal so far was decided on the phone.
		assertNull(cloud.last.get(API + "modifyPwd"));
		type(modify, R.id.oldpwd_et, "wrong1");
		type(modify, R.id.ensurepassword_et, NEW_PWD);
		tap(modify, R.id.ok_btn, R.string.modify_pwd_erro);
		assertFalse(modify.isFinishing());
		// A wrong old password leaves the account's password unchanged.
		assertEquals("10000", loginCode(PWD));
	}

	@Test
	public void aboutShowsTheAccountAndLogsOutToTheLoginScreen() throws Exception {
		loggedIn();
		Activity devices = start(ActivityMyDevice.class);
		devices.findViewById(R.id.aboutRelativeLayout).performClick();
		Activity about = openNext();
		assertEquals(text(R.string.now_app_ver) + "1.0", shown(about, R.id.appver_TextView));
		assertEquals(text(R.string.now_username) + " " + PHONE, shown(about, R.id.username_TextView));
		about.findViewById(R.id.about_exit_RelativeLayout).performClick();
		// null means any showing dialog with the logout message will match.
		AlertDialog sure = dialog(R.string.logout_tip, null);
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = openNext();
		assertTrue(login instanceof ActivityLogin);
		assertFalse(login.isFinishing());
		// The default -1 shows that the id was written as 0, not merely left absent.
		assertEquals(0, prefs().getInt("user_id", -1));
		assertTrue(about.isFinishing() && devices.isFinishing());
	}

	@Test
	public void aTokenPast59MinutesIsRenewedBeforeTheCallGoesOut() throws Exception {
		loggedIn();
		// One hour back puts the token past its 59-minute life, so the next cloud call first
		// renews it.
		AppUtils.databaseManager.saveTokenTime(AppUtils.user_id, System.currentTimeMillis() - 3600000);
		AppUtils.token = "stale"; // the cloud would answer 20005 to a call made with it
		cloud.last.clear();
		start(ActivityMyDevice.class);
		// The renewal login has to finish before getDevState goes out, which is why the state call
		// carries the new token.
		waitFor(() -> cloud.last.containsKey(API + "getDevState"));
		assertEquals(PHONE, cloud.last.get(API + "login").get("user_name"));
		assertEquals(AppUtils.token, cloud.last.get(API + "getDevState").get("token"));
		assertEquals(AppUtils.token, prefs().getString("token", ""));
		assertTrue(System.currentTimeMillis() - AppUtils.databaseManager.getTokenTime(AppUtils.user_id) < 60000);
	}

	@Test
	public void aTokenRenewalTheCloudRefusesEndsInAnErrorTip() throws Exception {
		loggedIn();
		AppUtils.databaseManager.saveTokenTime(AppUtils.user_id, System.currentTimeMillis() - 3600000);
		prefs().edit().putString("pwd", "changedElsewhere").commit(); // the cloud answers 20003
		start(ActivityMyDevice.class);
		waitFor(() -> ShadowToast.showedToast(text(R.string.net_erro)));
		// The renewal logs in with the password taken from the preferences.
		assertEquals("changedElsewhere", cloud.last.get(API + "login").get("pwd"));
	}

	@Test
	public void aTokenErrorAsksToLogInAgainOrToLogOut() throws Exception {
		loggedIn();
		AppUtils.token = "bad";
		Activity devices = start(ActivityMyDevice.class);
		// A token the cloud does not know brings up this dialog. Its negative button logs in again
		// and its positive button logs out.
		AlertDialog first = dialog(R.string.offline_message, null);
		cloud.last.clear();
		ShadowToast.reset();
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowToast.showedToast(text(R.string.login_success)));
		assertEquals(PWD, cloud.last.get(API + "login").get("pwd"));
		assertFalse(AppUtils.token.equals("bad"));
		assertEquals(AppUtils.token, prefs().getString("token", ""));
		assertEquals(1, prefs().getInt("user_id", 0));
		// A fresh bad token, so that a second dialog with the same message appears. Passing first
		// makes the wait skip the dialog already seen.
		AppUtils.token = "bad";
		dialog(R.string.offline_message, first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(openNext() instanceof ActivityLogin);
		// Logging out writes user_id 0 and returns to the login screen.
		assertEquals(0, prefs().getInt("user_id", -1));
		assertTrue(devices.isFinishing());
	}

	@Test
	public void theNetTextsSetTheServerAndKeepTheChoice() throws Exception {
		Activity login = start(ActivityLogin.class);
		tap(login, R.id.lannet_tv, R.string.turnLan);
		// The LAN text sets Config.flag to 0 and the WAN text sets it to 1. Each choice is also
		// saved under "netaddress", where the default -1 proves it was written.
		assertEquals(0, Config.flag);
		assertEquals(0, prefs().getInt("netaddress", -1));
		tap(login, R.id.wannet_tv, R.string.turnWan);
		assertEquals(1, Config.flag);
		assertEquals(1, prefs().getInt("netaddress", -1));
	}

	/** The cloud's last SMS to PHONE is past its 120 s. */
	@SuppressWarnings("unchecked")
	void smsSentLongAgo() throws Exception {
		// Reads the cloud's private smsTime map by reflection. Renaming that field makes this
		// throw NoSuchFieldException.
		Field sent = cloud.getClass().getDeclaredField("smsTime");
		sent.setAccessible(true);
		((Map<String, Long>) sent.get(cloud)).put(PHONE, 0L);
	}

	/**
	 * Logs in through the SDK directly, without any screen, and returns the cloud's code: "10000"
	 * for success and "20003" for a wrong password, as the tests use them.
	 */
	String loginCode(String pwd) throws Exception {
		Answer login = new Answer();
		new Squid().Login(PHONE, pwd, "test", login);
		return login.json().getString("code");
	}

	<T extends Activity> T start(Class<T> screen) {
		return launch(screen, new Intent());
	}

	/** Clicks the view and waits for the toast. */
	void tap(Activity screen, int view, int toast) throws Exception {
		// Reset first so that a toast from an earlier step cannot satisfy this wait.
		ShadowToast.reset();
		screen.findViewById(view).performClick();
		final String expected = text(toast);
		waitFor(() -> ShadowToast.showedToast(expected));
	}

	/**
	 * Sets the text directly, with no key events, so nothing else on the screen reacts to typing.
	 */
	static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	/**
	 * The register and forget-password screens share these view ids. The SMS code goes into
	 * email_et.
	 */
	static void fill(Activity screen, String pwd, String again, String code) {
		type(screen, R.id.password_et, pwd);
		type(screen, R.id.ensurepassword_et, again);
		type(screen, R.id.email_et, code);
	}

	static String shown(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/**
	 * tap() while a proxy stands for the cloud and answers every call with its 502 error page, not
	 * JSON; the screen's progress dialog is closed then.
	 */
	void tapWhileCloudDown(Activity screen, int view, int toast) throws Exception {
		cloudBehindAFailingProxy();
		tap(screen, view, toast);
		// Points the app back at the cloud on loopback, which undoes the proxy set just before.
		Config.BaseIp = "127.0.0.1:" + cloud.port;
		// The failure also closed the progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for a showing dialog with that message, other than one seen before. */
	AlertDialog dialog(int message, final Dialog not) throws Exception {
		// Every shown dialog is checked on each pass, and the last match wins. not is compared by
		// identity. "" + getMessage() turns a missing message into "null", which never equals a
		// real message text.
		final String expected = text(message);
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d != not && d.isShowing() && d instanceof AlertDialog
						&& expected.equals("" + shadowOf((AlertDialog) d).getMessage())) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	void offline(boolean off) {
		ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// offline(true) saves the current info, and offline(false) puts the saved one back. A
		// first call with false would find online still null and leave the phone offline.
		online = off ? net.getActiveNetworkInfo() : online;
		shadowOf(net).setActiveNetworkInfo(off ? null : online);
	}

	SharedPreferences prefs() {
		// These are the app's preferences, named after its package, opened in private mode (0).
		return app.getSharedPreferences(app.getPackageName(), 0);
	}
}
