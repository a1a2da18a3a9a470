package com.torrelix.kamquat;

import static com.googlecode.javacv.cpp.opencv_core.cvGetSeqElem;
import static com.googlecode.javacv.cpp.opencv_core.cvRect;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.ViewGroup;

import com.googlecode.javacv.cpp.opencv_core.CvRect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
	/**
	 * Colours that the ear and glasses overlays draw where these tests probe them, matched within
	 * 24 per channel.
	 */
	private static final int EARS = 0x8B4513, GLASSES = 0x00A0A0;
	/**
	 * The ears as saved here: the save takes an overlay's bytes as a phone's bitmaps hold them,
	 * red first, where Robolectric's native bitmaps hold blue first, so red and blue trade places.
	 */
	private static final int EARS_SAVED_HERE = 0x13458B;
	private File picture;

	@Before
	public void setUp() throws Exception {
		// Held tasks let each test choose when the detection runs.
		Host.holdTasks();
		// Every test edits this file, which the editor rotates and rewrites in place.
		picture = Host.astronaut(Host.kamquat(".tmp/1.jpg"));
	}

	private ActivityController<EditActivity> open() {
		// The editor takes the picture by file path here, and by uri in the pause test.
		return Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("path", picture.getPath())).setup();
	}

	/** The screen shows the picture, and the detection that its first draw starts runs. */
	private static FaceView shown(EditActivity editor) {
		FaceView face = (FaceView) editor.findViewById(R.id.faceview);
		Host.draw(face);
		Host.runTasks();
		return face;
	}

	private static CvRect theFace(FaceView face) {
		// The portrait holds one face, so anything else is a miss or a false find.
		assertEquals(1, face.getFaces().total());
		return new CvRect(cvGetSeqElem(face.getFaces(), 0));
	}

	/**
	 * The tolerance covers JPEG loss and the blur of scaling.
	 */
	private static void assertColor(int expected, int pixel) {
		assertEquals(Color.red(expected), Color.red(pixel), 24);
		assertEquals(Color.green(expected), Color.green(pixel), 24);
		assertEquals(Color.blue(expected), Color.blue(pixel), 24);
	}

	/** On a 720 px wide screen the portrait shows whole, and the first look (every 2nd pixel) finds the face. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void findsTheFaceAndDrawsTheChosenAccessoriesOnIt() throws Exception {
		Host.conf("ears", "3");
		Host.conf("glasses", "1");
		FaceView face = shown(open().get());
		CvRect r = theFace(face);
		// Turns gray-image coordinates into view pixels.
		float scale = face.getWidth() / face.getGrayImageWidth();
		Bitmap screen = Host.draw(face);
		// Probe a sixth across the face box and a sixth of its height above it for the ears, and
		// its middle three sevenths down for the glasses.
		assertColor(EARS, screen.getPixel((int) ((r.x() + r.width() / 6) * scale), (int) ((r.y() - r.height() / 6) * scale)));
		assertColor(GLASSES, screen.getPixel((int) ((r.x() + r.width() / 2) * scale), (int) ((r.y() + r.height() * 3 / 7) * scale)));
	}

	@Test
	public void theFirstStartWelcomesAndSetsEarsTo3() throws Exception {
		EditActivity editor = open().get();
		assertEquals(editor.getString(R.string.welcome_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without an ears.conf the first start writes the default "3".
		assertEquals("3", Host.conf("ears"));
	}

	private static ViewGroup choices(EditActivity editor, int category) {
		// A category fills the shared choice row; its first child is the "none" choice, so ears
		// give 1 + 7.
		editor.findViewById(category).performClick();
		return (ViewGroup) editor.findViewById(R.id.subcategory_linear_layout);
	}

	@Test
	public void aCategoryShowsItsChoicesAndAChoiceIsSavedWhenItChanges() throws Exception {
		Host.conf("beards", "3.0");
		Host.conf("glasses", "");
		EditActivity editor = open().get();
		assertEquals(1, choices(editor, R.id.theme_button).getChildCount());
		assertEquals(1 + 7, choices(editor, R.id.ear_button).getChildCount());
		ViewGroup hats = choices(editor, R.id.hat_button);
		assertEquals(1 + 13, hats.getChildCount());
		// The child's index is the choice number written to the file.
		hats.getChildAt(2).performClick();
		assertEquals("2", Host.conf("hats"));
		// "3.0" reads as 3, so choosing 3 again leaves the file alone; an empty file reads as none chosen.
		choices(editor, R.id.beard_button).getChildAt(3).performClick();
		assertEquals("3.0", Host.conf("beards"));
		choices(editor, R.id.glass_button).getChildAt(0).performClick();
		assertEquals("0", Host.conf("glasses"));
	}

	@Test
	public void pauseDropsThePictureAndResumeLoadsItAgain() throws Exception {
		ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class,
				new Intent().putExtra("uri", Uri.fromFile(picture).toString())).setup();
		FaceView face = shown(editor.get());
		int picture = Host.draw(face).getPixel(10, 10);
		assertNotEquals(0, Color.alpha(picture));
		// Pausing lets the bitmap go, so the view draws transparent until resume loads it again
		// from the uri.
		editor.pause();
		assertEquals(0, Color.alpha(Host.draw(face).getPixel(10, 10)));
		editor.resume();
		assertEquals(picture, Host.draw(face).getPixel(10, 10));
	}

	private static void confirm(EditActivity editor, int tool) {
		editor.findViewById(tool).performClick();
		// These tools ask first; the positive button confirms, and runTasks finishes their work.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runTasks();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void rotateTurnsThePictureFileClockwiseAndLooksForItsFacesAgain() throws Exception {
		Host.conf("ears", "3");
		EditActivity editor = open().get();
		FaceView face = shown(editor);
		CvRect r = theFace(face);
		int x = r.x(), y = r.y(), side = r.width();
		// Each turn drops the faces found before it, and the next draw looks again; four bring the portrait upright.
		for (int i = 0; i < 4; i++) {
			editor.findViewById(R.id.rotate_button).performClick();
			assertNull(face.getFaces());
			shown(editor);
		}
		r = theFace(face);
		// The face found after four turns may move by up to a tenth of its side.
		assertEquals(x, r.x(), side / 10);
		assertEquals(y, r.y(), side / 10);
		float scale = face.getWidth() / face.getGrayImageWidth();
		assertColor(EARS, Host.draw(face).getPixel((int) ((r.x() + r.width() / 6) * scale), (int) ((r.y() - r.height() / 6) * scale)));

		// 60 x 30: red left half, blue right half; a clockwise turn gives 30 x 60.
		picture = Host.picture(Host.kamquat(".tmp/r.png"), 60, 30, 0xFF0000, 0x0000FF);
		editor = open().get();
		shown(editor);
		editor.findViewById(R.id.rotate_button).performClick();
		// The file is turned during the click itself; no held task runs before this read.
		BufferedImage turned = Host.read(picture);
		assertEquals(30, turned.getWidth());
		assertEquals(60, turned.getHeight());
		// The first row is now the last column: red above blue.
		assertEquals(0xFF0000, turned.getRGB(29, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, turned.getRGB(29, 59) & 0xFFFFFF);
	}

	@Test
	public void processLooksAgainFinerUntilEveryPixelIsSampled() throws Exception {
		EditActivity editor = open().get();
		FaceView face = shown(editor);
		// A 256 px wide picture on the 320 px screen is sampled every 2 pixels.
		assertEquals(2, FaceView.SUBSAMPLING_FACTOR_PICTURE);
		confirm(editor, R.id.process_button);
		assertEquals(1, FaceView.SUBSAMPLING_FACTOR_PICTURE);
		assertEquals(256, (int) face.getGrayImageWidth());
		theFace(face);
		// Already at 1, another process leaves it at 1.
		confirm(editor, R.id.process_button);
		assertEquals(1, FaceView.SUBSAMPLING_FACTOR_PICTURE);
	}

	@Test
	public void deleteRemovesTheTemporaryPicturesAndCloses() throws Exception {
		// A second temporary picture, so delete must empty all of .tmp, not just the open one.
		Host.picture(Host.kamquat(".tmp/2.jpg"), 8, 8, 0xFF0000);
		EditActivity editor = open().get();
		confirm(editor, R.id.delete_button);
		assertEquals(0, Host.kamquat(".tmp").list().length);
		assertTrue(editor.isFinishing());
	}

	/** The one picture that the editor saved in Kamquat/. */
	private static File saved() {
		// Only .jpg files directly in Kamquat/, so .tmp and its files are not counted.
		File[] pictures = Host.kamquat("").listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, pictures.length);
		return pictures[0];
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void theCameraButtonSavesThePictureWithTheAccessoriesOnTheFaceAndCloses() throws Exception {
		Host.conf("ears", "3");
		EditActivity editor = open().get();
		FaceView face = shown(editor);
		CvRect r = theFace(face);
		// The saved picture is the 512 px portrait at full size, so face coordinates scale to 512.
		float scale = 512 / face.getGrayImageWidth();
		editor.findViewById(R.id.camera_button).performClick();
		BufferedImage picture = Host.read(saved());
		assertEquals(512, picture.getWidth());
		assertColor(EARS_SAVED_HERE, picture.getRGB((int) ((r.x() + r.width() / 6) * scale), (int) ((r.y() - r.height() / 6) * scale)));
		// Saving also empties .tmp.
		assertEquals(0, Host.kamquat(".tmp").list().length);
		assertTrue(editor.isFinishing());
	}

	/** The portrait cut to its part from (0, top) of the given size, saved from the editor with the ears chosen. */
	private BufferedImage savedCut(Bitmap portrait, int top, int width, int height, String ears, CvRect[] face) throws Exception {
		// Overwrites the picture that open() edits with the cut.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(portrait, 0, top, width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		Host.conf("ears", ears);
		EditActivity editor = open().get();
		FaceView view = shown(editor);
		CvRect r = theFace(view);
		float scale = width / view.getGrayImageWidth();
		// The face box in the cut picture's pixels, handed back through the one-element array.
		face[0] = cvRect((int) (r.x() * scale), (int) (r.y() * scale), (int) (r.width() * scale), (int) (r.height() * scale));
		editor.findViewById(R.id.camera_button).performClick();
		File saved = saved();
		BufferedImage cut = Host.read(saved);
		// Deleted so that the next saved() again finds exactly one picture.
		saved.delete();
		return cut;
	}

	/** An ear past the picture's edge keeps, within it, the part of the ear that it would show uncut. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void anAccessoryPastThePicturesEdgeIsCutThereOnSave() throws Exception {
		Bitmap portrait = BitmapFactory.decodeFile(picture.getPath());
		CvRect[] face = new CvRect[1];
		// Without its top 60 rows the face starts 6 rows down, the ears above it.
		BufferedImage cut = savedCut(portrait, 60, 512, 452, "3", face);
		CvRect r = face[0];
		// The ears reach a third of the face's height above its box, which here lies above the
		// cut's top.
		assertTrue(r.y() - r.height() / 3 < 0);
		// The ear's lower part shows there, as wide as the ear is low down: a quarter across its box.
		assertColor(EARS_SAVED_HERE, cut.getRGB(r.x() + r.width() / 12, 1));
		// The wider ears (4) reach past the right side of the portrait cut at 280 columns.
		cut = savedCut(portrait, 0, 280, 512, "4", face);
		r = face[0];
		// The ears of choice 4 reach up to 9/8 of the face's width right of its left edge.
		assertTrue(r.x() + r.width() * 9 / 8 > 280);
		// The right ear's middle, three quarters down its box.
		assertColor(EARS_SAVED_HERE, cut.getRGB(r.x() + r.width() * 43 / 48, r.y() - r.height() / 8));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void shareSavesThePictureAndOffersItToSend() throws Exception {
		EditActivity editor = open().get();
		shown(editor);
		editor.findViewById(R.id.share_button).performClick();
		// Share starts a chooser; the send intent is its EXTRA_INTENT.
		Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(saved()), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theEditorTurnsThePictureFileUprightFromItsExifOrientation() throws Exception {
		// Red left of blue: turned a quarter clockwise, red comes on top; turned and mirrored (transverse), blue.
		int[] orientations = { ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE };
		int[] top = { 0xFF0000, 0x0000FF };
		for (int i = 0; i < 2; i++) {
			// 64 x 32: red left half, blue right half.
			picture = Host.picture(Host.kamquat(".tmp/e.jpg"), 64, 32, 0xFF0000, 0x0000FF);
			ExifInterface exif = new ExifInterface(picture.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientations[i]));
			exif.saveAttributes();
			// Opening alone turns the file upright; no held task runs before the read.
			open();
			BufferedImage upright = Host.read(picture);
			assertEquals(32, upright.getWidth());
			// Row 8 is in the top half and row 56 in the bottom half of the 64 px tall result.
			assertColor(top[i], upright.getRGB(16, 8));
			assertColor(top[1 - i], upright.getRGB(16, 56));
		}
	}
}
