/*
 * Exercises the camera screen through the Host.HostCamera shadow. Its takePicture hands back the
 * test's JPEG bytes, and its parameters gain flash modes when they report none. open builds the
 * activity and creates its surface, as the host would. surfaceChanged then gives the surface a
 * size, which applies the preview size, flash and zoom controls from the camera's parameters.
 * Tests alter those parameters in between. Frames reach the face view through
 * invokePreviewCallback, sensor events through the shadow SensorManager, and the outcome is read
 * from faceView, the buttons and started intents.
 */
package com.torrelix.kamquat;

import static com.googlecode.javacv.cpp.opencv_core.*;
import static com.googlecode.javacv.cpp.opencv_highgui.cvLoadImage;
import static com.googlecode.javacv.cpp.opencv_imgproc.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostCamera.class)
public class PreviewActivityTest {
	private ActivityController<PreviewActivity> controller;
	private PreviewActivity camera;
	private Preview preview;

	@Before
	public void setUp() {
		Host.holdTasks();
		// The bytes are static and one test sets them to null, so every test starts from a
		// three-byte picture.
		Host.HostCamera.jpeg = new byte[] { 1, 2, 3 };
		// One back camera, id 0. Tests that want a second camera add it later.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Opens the camera screen; the host creates its surface, then gives its size. */
	private Camera.Parameters open() {
		controller = Robolectric.buildActivity(PreviewActivity.class).setup();
		camera = controller.get();
		preview = camera.getPreview();
		preview.surfaceCreated(preview.getHolder());
		// The camera exists once the surface is created. Its parameters are returned so that a
		// test can change what the camera supports before surfaceChanged reads it.
		return preview.getCamera().getParameters();
	}

	private void surfaceChanged(int width, int height) {
		preview.surfaceChanged(preview.getHolder(), 0, width, height);
	}

	private View button(int id) {
		return camera.findViewById(id);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void facesOfEachPreviewFrameGetTheChosenAccessoriesAlsoBackFromTheMenu() throws Exception {
		Host.conf("ears", "3");
		open();
		// 0x8B4513 is the colour of ears choice 3.
		assertEquals(0x8B4513, earOnTheFaceOfAFrame());
		// The settings button, the menu over the camera, then back: the host makes the surface again.
		button(R.id.conf_button).performClick();
		// The settings button starts the menu and releases the camera. The lifecycle then comes
		// back as if the menu were closed.
		controller.pause().stop().restart().start().resume();
		preview.surfaceCreated(preview.getHolder());
		assertEquals(0x8B4513, earOnTheFaceOfAFrame());
	}

	/** The surface gets its size and the camera a frame of the test portrait; gives the colour drawn by the face's left ear. */
	private int earOnTheFaceOfAFrame() throws Exception {
		Camera.Parameters parameters = preview.getCamera().getParameters();
		shadowOf(parameters).initSupportedPreviewSizes();
		// The 1920 x 1440 size matches the frame that portraitFrame builds below.
		shadowOf(parameters).addSupportedPreviewSize(1920, 1440);
		surfaceChanged(320, 470);
		shadowOf(preview.getCamera()).invokePreviewCallback(portraitFrame(1920, 1440, true));

		FaceView faces = camera.faceView;
		assertEquals(1, faces.getFaces().total());
		CvRect r = new CvRect(cvGetSeqElem(faces.getFaces(), 0));
		// The scale from the detection image to the view is taken separately across and down,
		// because the two ratios can differ.
		float scaleX = faces.getWidth() / faces.getGrayImageWidth();
		float scaleY = faces.getHeight() / faces.getGrayImageHeight();
		// A sixth of the face in from its left edge and a sixth of its height above its top, where
		// ears choice 3 is drawn. The mask drops the alpha.
		return Host.draw(faces).getPixel((int) ((r.x() + r.width() / 6) * scaleX), (int) ((r.y() - r.height() / 6) * scaleY)) & 0xFFFFFF;
	}

	/**
	 * A frame of the back camera held upright: its rows run across the screen, so that the picture
	 * stands turned a quarter (else, held turned right, it stands in the rows). The test portrait
	 * fills the top of the screen; only the luminance that the detection samples (every 8th pixel)
	 * is written.
	 */
	private static byte[] portraitFrame(int width, int height, boolean upright) throws Exception {
		File file = Host.astronaut(new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg"));
		IplImage color = cvLoadImage(file.getPath());
		IplImage gray = IplImage.create(color.width(), color.height(), IPL_DEPTH_8U, 1);
		cvCvtColor(color, gray, CV_RGB2GRAY);
		// 1440 / 8 = 180. The portrait is shrunk to 180 x 180 and each pixel is placed every 8th
		// pixel of the frame, so it spans 1440 frame pixels where the detection reads it back.
		int side = height / 8;
		IplImage sampled = IplImage.create(side, side, IPL_DEPTH_8U, 1);
		cvResize(gray, sampled);
		ByteBuffer pixels = sampled.getByteBuffer();
		// A YUV frame: width × height luminance bytes followed by half as many chroma bytes, which
		// stay zero.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int x = 0; x < side; x++) {
			for (int y = 0; y < side; y++) {
				// Upright, the portrait's row y goes to frame column y × 8 and its column x to
				// frame row height − x × 8, counted up from the bottom, which turns it a quarter.
				// Otherwise it keeps its rows. The source index uses widthStep, the bytes per row
				// that OpenCV may pad past side.
				frame[upright ? width * (height - x * 8) + y * 8 : width * y * 8 + x * 8] = pixels.get(y * sampled.widthStep() + x);
			}
		}
		return frame;
	}

	@Test
	public void overlaysFollowThePhonesOrientation() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before open so that the activity finds it when it registers
		// for events.
		shadowOf(sensors).addSensor(accelerometer);
		open();
		surfaceChanged(320, 470);
		FaceView faces = camera.faceView;
		// Gravity along the phone's -x, +y, +x, -y: turned 90, 180, 270 degrees, then upright.
		float[][] gravity = { { -9.8f, 0, 0 }, { 0, -9.8f, 0 }, { 9.8f, 0, 0 }, { 0, 9.8f, 0 } };
		int[] orientations = { FaceView.ORIENTATION_LEFT, FaceView.ORIENTATION_UPSIDEDOWN, FaceView.ORIENTATION_RIGHT,
				FaceView.ORIENTATION_VERTICAL };
		for (int i = 0; i < 4; i++) {
			// A blank frame at 640 × 480 still leaves a face list, though an empty one.
			shadowOf(preview.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
			assertNotNull(faces.getFaces());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity[i]).build());
			assertEquals(orientations[i], faces.getOrientation());
			// Each change of orientation drops the faces found before it.
			assertNull(faces.getFaces());
		}
		// Turned right, the face is found; paused, the screen leaves the sensor, and then resumes with it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity[2]).build());
		shadowOf(preview.getCamera().getParameters()).addSupportedPreviewSize(1920, 1440);
		// Turned right, the surface is tall: 1440 × 1920.
		surfaceChanged(1440, 1920);
		shadowOf(preview.getCamera()).invokePreviewCallback(portraitFrame(1920, 1440, false));
		assertEquals(1, faces.getFaces().total());
		controller.pause();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity[3]).build());
		// While paused the event is not received, so the orientation stays right.
		assertEquals(FaceView.ORIENTATION_RIGHT, faces.getOrientation());
		controller.resume();
		Host.draw(faces);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity[3]).build());
		assertEquals(FaceView.ORIENTATION_VERTICAL, faces.getOrientation());
	}

	private static int icon(View button) {
		// The drawable resource that the button's image was made from, which tells the flash mode
		// it shows.
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theFlashButtonCyclesAutoOffOnSkippingTorchAndRedEye() {
		shadowOf(open()).setSupportedFlashModes("auto", "off", "torch", "on", "red-eye");
		surfaceChanged(320, 470);
		// Of the five modes, the cycle uses only auto, off and on, starting at auto.
		assertEquals("auto", preview.getCamera().getParameters().getFlashMode());
		String[] modes = { "off", "on", "auto" };
		int[] icons = { R.drawable.ic_flash_off_holo_light, R.drawable.ic_flash_on_holo_light, R.drawable.ic_flash_auto_holo_light };
		for (int i = 0; i < 3; i++) {
			button(R.id.flash_button).performClick();
			assertEquals(modes[i], preview.getCamera().getParameters().getFlashMode());
			assertEquals(icons[i], icon(button(R.id.flash_button)));
		}
	}

	@Test
	public void zoomControlsShowWhenTheCameraZoomsAndStepIt() {
		Camera.Parameters parameters = open();
		surfaceChanged(320, 470);
		// The zoom controls show only when the parameters report zoom support, and that is read
		// again at each surfaceChanged.
		assertEquals(View.GONE, button(R.id.zoomControls).getVisibility());
		parameters.set("zoom-supported", "true");
		// Camera.Parameters reads the maximum from its own map, which the shadow's set() passes by.
		ReflectionHelpers.<Map<String, String>>getField(parameters, "mMap").put("max-zoom", "30");
		surfaceChanged(320, 470);
		ViewGroup zoom = (ViewGroup) button(R.id.zoomControls);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		// In by a quarter of the maximum while it stays within it; out by 10 down to 0.
		int[] zoomIn = { 7, 14, 21, 28, 28 };
		for (int expected : zoomIn) {
			zoom.getChildAt(1).performClick();
			assertEquals(expected, preview.getZoom());
		}
		// 28 − 10 = 18, then 8, then −2 is held at 0.
		int[] zoomOut = { 18, 8, 0, 0 };
		for (int expected : zoomOut) {
			zoom.getChildAt(0).performClick();
			assertEquals(expected, preview.getZoom());
		}
	}

	@Test
	public void theSwitchCameraButtonShowsWithASecondCameraAndSwitchesToIt() {
		open();
		// With one camera the switch button is hidden. A second camera is found only by a fresh
		// open.
		assertEquals(View.GONE, button(R.id.switch_cam_button).getVisibility());
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		open();
		surfaceChanged(320, 470);
		assertEquals(View.VISIBLE, button(R.id.switch_cam_button).getVisibility());
		// The flash moves from auto to off before the switch.
		button(R.id.flash_button).performClick();
		button(R.id.switch_cam_button).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The preview runs again on the front camera, id 1.
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
		// The flash chosen on the other camera starts over at auto.
		assertEquals("auto", preview.getCamera().getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_auto_holo_light, icon(button(R.id.flash_button)));
	}

	@Test
	public void theGalleryButtonClosesAndTheSettingsButtonOpensTheMenu() {
		open();
		Camera opened = preview.getCamera();
		button(R.id.conf_button).performClick();
		// Opening the menu releases the camera it leaves.
		assertEquals(MenuActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(opened).isReleased());
		open();
		button(R.id.preview_thumbnail).performClick();
		// The preview thumbnail button closes the camera screen.
		assertTrue(camera.isFinishing());
	}

	@Test
	public void thePreviewSizeFitsTheScreensRatioElseItsHeightAndPicturesAreTheBiggest() {
		Camera.Parameters parameters = open();
		shadowOf(parameters).initSupportedPreviewSizes();
		// The ratios are 4:3, 5:3 and 16:9.
		shadowOf(parameters).addSupportedPreviewSize(640, 480);
		shadowOf(parameters).addSupportedPreviewSize(800, 480);
		shadowOf(parameters).addSupportedPreviewSize(1280, 720);
		surfaceChanged(1280, 720);
		// A 1280 × 720 surface matches the 16:9 size exactly.
		assertEquals(1280, shadowOf(preview.getCamera().getParameters()).getPreviewWidth());
		surfaceChanged(320, 470);
		// The ratio 470 / 320 matches none of the sizes, and the choice falls to 640 × 480.
		assertEquals(640, shadowOf(preview.getCamera().getParameters()).getPreviewWidth());
		// The camera's picture sizes: 320 x 240, 640 x 480, 800 x 600.
		assertEquals(800, shadowOf(preview.getCamera().getParameters()).getPictureWidth());
	}

	@Test
	public void theShutterPlaysItsSoundSavesTheJpegInTmpAndOpensTheEditor() throws Exception {
		// Storage is mounted here. The next test leaves it unmounted to reach the error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.conf("ears", "3");
		open();
		surfaceChanged(320, 470);
		Camera opened = preview.getCamera();
		// The ears as the app's resources hand them out, to the editor next among others.
		Bitmap ear = ((BitmapDrawable) camera.getResources().getDrawable(R.drawable.ears_3_left)).getBitmap();
		button(R.id.take_picture_button).performClick();
		// Taking the picture must leave the ear bitmap from the app's resources unrecycled, since
		// other screens draw it next.
		assertFalse(ear.isRecycled());
		// The shutter sound pool is private to the face view, so it is read by reflection.
		SoundPool sounds = ReflectionHelpers.getField(camera.faceView, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.camera_shutter));
		String path = shadowOf(camera).getNextStartedActivity().getStringExtra("path");
		assertEquals(Host.kamquat(".tmp"), new File(path).getParentFile());
		// The file in Kamquat/.tmp holds exactly the bytes the camera returned.
		assertArrayEquals(Host.HostCamera.jpeg, Files.readAllBytes(new File(path).toPath()));
		assertTrue(shadowOf(opened).isReleased());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void withoutStorageTheShutterSaysSoAndANullJpegRestartsThePreview() throws Exception {
		open();
		surfaceChanged(320, 470);
		button(R.id.take_picture_button).performClick();
		assertEquals(camera.getString(R.string.external_storage_error), ShadowToast.getTextOfLatestToast());
		// Without mounted storage the shutter writes nothing, not even the .tmp folder.
		assertFalse(Host.kamquat(".tmp").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.HostCamera.jpeg = null;
		Camera opened = preview.getCamera();
		button(R.id.take_picture_button).performClick();
		assertEquals(camera.getString(R.string.picture_callback_error), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(opened).isReleased());
		// A null picture releases the camera it came from, and the preview runs again on the
		// screen, which stays open.
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
		assertFalse(camera.isFinishing());

		// A picture that can't be written (Kamquat/.tmp a file) does the same.
		Host.HostCamera.jpeg = new byte[] { 1, 2, 3 };
		// An empty file named .tmp takes the place where the folder would be made.
		Files.write(Host.kamquat(".tmp").toPath(), new byte[0]);
		// Cleared so that the toast checked next must come from this click.
		ShadowToast.reset();
		button(R.id.take_picture_button).performClick();
		assertEquals(camera.getString(R.string.picture_callback_error), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
		// No editor is started, and the screen stays open.
		assertNull(shadowOf(camera).getNextStartedActivity());
		assertFalse(camera.isFinishing());
	}
}
