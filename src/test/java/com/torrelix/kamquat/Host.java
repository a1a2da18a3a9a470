package com.torrelix.kamquat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part in the tests: the app's background tasks run when a test lets them, and its pictures. */
final class Host {
	/**
	 * Held tasks in the order they were started; runTasks runs them first in, first out.
	 */
	private static final List<Runnable> TASKS = new ArrayList<Runnable>();

	private Host() {
	}

	/** AsyncTasks wait until runTasks, as on a phone where the work ends after the window shows. */
	static void holdTasks() {
		TASKS.clear();
		// The executor only records each task, so nothing runs until runTasks.
		ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
	}

	static void runTasks() {
		// Main-thread work goes first; idling after each task delivers its results, and any task
		// those start joins the list and runs too.
		idle();
		while (!TASKS.isEmpty()) {
			TASKS.remove(0).run();
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's camera, as the host's part where Robolectric's shadow doesn't play it: it has
	 * flash modes, and its pictures are the JPEG bytes that the test gives.
	 */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		static byte[] jpeg;
		@RealObject
		private Camera camera;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// Fills the flash modes only when the shadow has none, so a list that a test set
			// stays.
			if (parameters.getSupportedFlashModes().isEmpty()) {
				shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO,
						Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
			}
			return parameters;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpegCallback) {
			// The shutter fires first, the raw callback is skipped, and the JPEG callback gets the
			// test's bytes, null included.
			shutter.onShutter();
			jpegCallback.onPictureTaken(jpeg, camera);
		}
	}

	/** What the screen shows of the view. */
	static Bitmap draw(View view) {
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	/** What a choice in the menu writes. */
	static void conf(String type, String value) throws Exception {
		// Mode 0 is private, and each write replaces the file's content.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(type + ".conf", 0)) {
			out.write(value.getBytes());
		}
	}

	static String conf(String type) throws Exception {
		return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(type + ".conf").toPath()));
	}

	static File kamquat(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Kamquat/" + name);
	}

	/**
	 * Writes a picture of colour bands of equal size: side by side when it is wider than tall,
	 * else one above the other. The file's ending gives its format.
	 */
	static File picture(File file, int width, int height, int... bands) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Band index example: 60 wide with 2 bands, x 29 gives band 0 and x 30 gives band
				// 1; a square picture gets side-by-side bands.
				image.setRGB(x, y, bands[(width >= height ? x * bands.length / width : y * bands.length / height)]);
			}
		}
		file.getParentFile().mkdirs();
		String name = file.getName();
		// The format name comes from the ending lower-cased, so "2.JPEG" is written as jpg.
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1).toLowerCase().replace("jpeg", "jpg"), file);
		return file;
	}

	static BufferedImage read(File file) throws Exception {
		return ImageIO.read(file);
	}

	/** Writes the test portrait (one face at about x 175, y 66, width 98 of 512) to the file. */
	static File astronaut(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (InputStream in = Host.class.getResourceAsStream("/astronaut.jpg")) {
			// Replacing lets every test write the portrait afresh over the last one's file.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
