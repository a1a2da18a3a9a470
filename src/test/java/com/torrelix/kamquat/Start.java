/*
 * Launches the app's launcher activity under Robolectric with native graphics, waits for its
 * progress bar to stop showing, then writes what the window draws to a PNG file.
 */
package com.torrelix.kamquat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not one of the tests): launches the activity that the launcher's intent
 * resolves to, as the phone does, and saves what its window draws as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.torrelix.kamquat");
		// The launch intent's component names the class, which is loaded by reflection; asSubclass
		// throws ClassCastException if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		controller.windowFocusChanged(true);
		View progress = controller.get().findViewById(R.id.progress_bar);
		// The loop runs at most 600 rounds of 50 ms, about 30 seconds, and stops once the bar is
		// not VISIBLE; after the limit the window is drawn anyway.
		for (int i = 0; i < 600 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			Host.idle();
		}
		Bitmap picture = Host.draw(controller.get().getWindow().getDecorView());
		// This is relative to the working directory, and the stream throws FileNotFoundException
		// if target does not exist.
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The home screen is drawn in " + png.getAbsolutePath());
	}
}
