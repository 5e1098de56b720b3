/*
 * Launches MainActivity and follows the screens it opens, expecting the splash to finish and hand
 * over to login, or to go through login straight to the device list when preferences hold a
 * user_id.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quavenix.robinmanage.view.ActivityLogin;
import com.quavenix.robinmanage.view.ActivityMyDevice;

import org.junit.Test;

/** The start: splash, then the login screen, or the device list for a saved login. */
public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsTheSplashThenTheLoginScreen() throws Exception {
		Activity splash = launch(MainActivity.class, new Intent());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.img).getVisibility());
		assertTrue(openNext() instanceof ActivityLogin);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSavedLoginGoesToTheDeviceList() throws Exception {
		// commit writes user_id synchronously, so the saved login exists before MainActivity
		// starts.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("user_id", 1).commit();
		launch(MainActivity.class, new Intent());
		Activity login = openNext();
		assertTrue(login.isFinishing());
		assertTrue(openNext() instanceof ActivityMyDevice);
	}
}
