/*
 * Launches whatever Activity the merged manifest marks as launcher, then moves on to the screen
 * that follows it. It walks the visible view tree of that screen to list its texts, and draws the
 * decor view into a bitmap that is saved as a PNG. collect is the recursive walk, and it prunes
 * any hidden subtree.
 */
package com.quavenix.robinmanage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, in Robolectric: the cloud and device stand-ins run on
 * loopback, the launcher Activity of the manifest starts, the splash passes, and the screen that
 * comes up is printed (its name and visible texts) and saved as target/start-screen.png.
 * Run it with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		cloud.print = true;
		// The launch intent comes from the package manager, so a change of launcher in the
		// manifest needs no change here.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
		Activity screen = openNext();
		run(500);
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Screen: " + screen.getClass().getName() + "\n" + texts);
		// The size comes from the laid-out decor view. A view with zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException. A Maven build creates it.
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start-screen.png");
	}

	private static void collect(View view, StringBuilder texts) {
		// isShown() is false for any view under a hidden parent, so returning here skips the whole
		// subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint. With a null hint, "" + null gives the string
			// "null", which the next check drops. A text reading exactly "null" is dropped too.
			// With text "" and hint "Phone", the line becomes "  Phone (hint)".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
			if (!shown.equals("null")) {
				texts.append("  ").append(shown).append(text.getText().length() > 0 ? "" : " (hint)").append('\n');
			}
		}
		// This check is independent of the TextView one, so a view that is both has its own text
		// listed and its children walked.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
