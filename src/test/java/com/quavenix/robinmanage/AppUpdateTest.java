/*
 * Tests the app's update path against the cloud's version endpoint. One test shows the dialog when
 * a newer version exists, downloads the APK and hands it to the package installer. The other uses
 * the About screen to cover three cases: a newer version, the same version, and an unreachable
 * cloud.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.view.ActivityAbout;
import com.quavenix.robinmanage.view.ActivityMyDevice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import www.robinwatch.squid.Config;

/** The app update: the cloud's version check, its dialog, the APK download and the installer. */
public class AppUpdateTest extends AppTestBase {

	@Test
	public void theDeviceListOffersANewerVersionAndUpdateNowInstallsTheDownloadedApk() throws Exception {
		// External storage is reported as mounted before the list opens; the test later reads the
		// downloaded file back from AppConfig.APKFILE_PATH.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Opening the device list is enough to start the version check; the cloud's default
		// appVersion is newer than the app's.
		launch(ActivityMyDevice.class, new Intent());
		AlertDialog dialog = dialog();
		assertEquals(text(R.string.find_new_ver), shadowOf(dialog).getTitle());
		assertEquals(cloud.appDesc, shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// Clicking the positive button starts the download in the background; the installer intent
		// only appears once the file has been written.
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		File apk = new File(AppConfig.APKFILE_PATH, "robinwatchmangage_update.apk");
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file's bytes must be exactly what the cloud served.
		assertEquals("APK 1.1", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void aboutOffersANewerVersionSaysUpToDateOrShowsAFailedCheck() throws Exception {
		ActivityAbout about = launch(ActivityAbout.class, new Intent());
		about.findViewById(R.id.about_update_RelativeLayout).performClick();
		assertEquals(cloud.appDesc, shadowOf(dialog()).getMessage());

		// With this version the cloud no longer reports a newer one, so the same tap now gives a
		// toast and no dialog.
		cloud.appVersion = "1.0";
		about.findViewById(R.id.about_update_RelativeLayout).performClick();
		waitFor(() -> text(R.string.now_is_new_ver).equals(toast()));

		// Port 1 on loopback has no server from this test, so the version request fails and the
		// error toast is expected.
		Config.BaseIp = "127.0.0.1:1";
		about.findViewById(R.id.about_update_RelativeLayout).performClick();
		waitFor(() -> text(R.string.get_ver_erro).equals(toast()));
	}

	private static AlertDialog dialog() throws Exception {
		// Returns the latest alert dialog of this test, waiting until one exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
