/*
 * Drives the home screen under Robolectric. Each test writes pictures into the Kamquat folder on
 * external storage through Host, then opens the activity with open(), which gives the window focus
 * and runs the held background tasks so that a refresh completes. It then reads the thumbnail
 * grid, the shown picture, dialogs and started intents. The thumbnails helper collects the grid's
 * images by walking the view tree. MediaProvider stands in for the media store: a test registers
 * it under MediaStore.AUTHORITY first, and it keeps the last path it was asked about in a static
 * field that setUp clears.
 */
package com.torrelix.kamquat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KamquatActivityTest {
	/**
	 * Colours are plain 24-bit RGB with no alpha, so pixels read back from thumbnail files are
	 * masked with 0xFFFFFF before they are compared.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
	/**
	 * Kept from the last open so that a test can pause, resume and change window focus on the same
	 * activity it is checking.
	 */
	private ActivityController<KamquatActivity> controller;

	@Before
	public void setUp() {
		// AsyncTasks now queue until runTasks, so no refresh runs before a test lets it. The
		// scanned path is static and would otherwise carry over from an earlier test.
		Host.holdTasks();
		MediaProvider.scanned = null;
	}

	/** The home screen as the launcher opens it, once its refresh has run. */
	private KamquatActivity open() {
		controller = Robolectric.buildActivity(KamquatActivity.class).setup();
		// The refresh starts when the window gets focus, so without this call the grid would stay
		// empty and the progress bar visible.
		controller.windowFocusChanged(true);
		Host.runTasks();
		return controller.get();
	}

	/**
	 * Depth first, so the list follows layout order: rows from top to bottom and children from
	 * left to right. ImageButton extends ImageView, so buttons are excluded to keep only
	 * thumbnails. The loop condition tests the view type on every pass, which lets a leaf view
	 * skip the loop.
	 */
	private static List<ImageView> thumbnails(View view, List<ImageView> found) {
		if (view instanceof ImageView && !(view instanceof ImageButton)) {
			found.add((ImageView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			thumbnails(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	private static List<ImageView> thumbnails(Activity home) {
		return thumbnails(home.findViewById(R.id.thumb_layout), new ArrayList<ImageView>());
	}

	/**
	 * The phone's media provider, as the host's part: it records the file that it is asked to
	 * scan, and answers with its uri.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance and the test has no reference
		 * to it. The call can come from a background thread, which is why the test polls this
		 * field.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle answer = new Bundle();
			answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return answer;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded. The remaining overrides return empty
			// answers, because the tests only use call.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void showsEachPictureOnceWithItsThumbnailsNewestFirstAndScansOne() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Host.kamquat(".thumbnails").mkdirs();
		// This picture sits in .tmp, outside the folder the grid lists.
		Host.picture(Host.kamquat(".tmp/5.jpg"), 8, 8, RED);
		Host.picture(Host.kamquat("1.jpg"), 40, 30, RED);
		Host.picture(Host.kamquat("2.JPEG"), 30, 40, GREEN);
		Host.picture(Host.kamquat("3.png"), 50, 50, BLUE);
		Host.picture(Host.kamquat("4.Jpg"), 8, 8, RED);
		Host.picture(Host.kamquat("6.gif"), 8, 8, RED);
		KamquatActivity home = open();

		// Of the pictures written, only 1.jpg, 2.JPEG and 3.png appear. The folder ends with six
		// thumbnail files, a small one and a big one for each.
		List<ImageView> shown = thumbnails(home);
		assertEquals(3, shown.size());
		for (String name : new String[] { "1.jpg", "2.JPEG", "3.png" }) {
			assertTrue(name, Host.kamquat(".thumbnails/" + name).exists());
			assertTrue(name, Host.kamquat(".thumbnails/bigThumb" + name).exists());
		}
		assertEquals(6, Host.kamquat(".thumbnails").list().length);
		assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());
		// The first thumbnail is 3.png, the newest of the three shown, which its width of 50
		// confirms.
		shown.get(0).performClick();
		assertEquals(50, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth());
		// The scan does not happen on the main thread, so this waits up to 100 × 20 ms, two
		// seconds, for the provider to be called.
		for (int i = 0; i < 100 && MediaProvider.scanned == null; i++) {
			Thread.sleep(20);
		}
		assertTrue(MediaProvider.scanned, MediaProvider.scanned.startsWith(Host.kamquat("").getPath()));
	}

	@Test
	public void firstStartMakesTheFoldersAndSaysThereAreNoPictures() {
		controller = Robolectric.buildActivity(KamquatActivity.class).setup();
		// Before window focus no refresh has run, so the progress bar still shows.
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progress_bar).getVisibility());
		controller.windowFocusChanged(true);
		Host.runTasks();
		assertTrue(Host.kamquat(".thumbnails").isDirectory());
		TextView text = (TextView) controller.get().findViewById(R.id.no_picture_text);
		assertEquals(View.VISIBLE, text.getVisibility());
		// The next refresh finds the folders empty.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		Host.runTasks();
		assertEquals(View.VISIBLE, text.getVisibility());
		// After the second refresh the text is the no_content string. The text shown after the
		// first start is checked only for being visible.
		assertEquals(controller.get().getString(R.string.no_content), text.getText().toString());
	}

	@Test
	public void thumbnailsAreCentreSquaresSizedFromTheScreenWidth() throws Exception {
		Host.kamquat(".thumbnails").mkdirs();
		// The four bands of the 80 px side are red 0–19, green 20–59 and blue 60–79. The centre 40
		// px square is therefore all green, and a thumbnail made from the whole picture would have
		// red and blue corners.
		Host.picture(Host.kamquat("wide.png"), 80, 40, RED, GREEN, GREEN, BLUE);
		Host.picture(Host.kamquat("tall.png"), 40, 80, RED, GREEN, GREEN, BLUE);
		open();
		// A 320 px wide screen: padding (320 / 32) / 2 = 5, small 320 / 3 - 5 = 101, big 2 * 101 + 3 * 5 = 217.
		for (String name : new String[] { "wide.png", "tall.png", "bigThumbwide.png", "bigThumbtall.png" }) {
			BufferedImage thumbnail = Host.read(Host.kamquat(".thumbnails/" + name));
			int size = name.startsWith("big") ? 217 : 101;
			assertEquals(name, size, thumbnail.getWidth());
			assertEquals(name, size, thumbnail.getHeight());
			// Both corners are green only if the picture was cut to its centre square before it
			// was scaled.
			assertEquals(name, GREEN, thumbnail.getRGB(0, 0) & 0xFFFFFF);
			assertEquals(name, GREEN, thumbnail.getRGB(size - 1, size - 1) & 0xFFFFFF);
		}
	}

	@Test
	public void rowsAlternateBigThumbnailLeftThenRightAndKeepEveryPicture() throws Exception {
		Host.kamquat(".thumbnails").mkdirs();
		for (int i = 1; i <= 8; i++) {
			Host.picture(Host.kamquat(i + ".png"), 8, 8, RED);
		}
		KamquatActivity home = open();
		assertEquals(8, thumbnails(home).size());
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.thumb_layout);
		// The first row begins with a single image and the second row ends with one. The other
		// child of each row is not checked here.
		assertTrue(((ViewGroup) rows.getChildAt(0)).getChildAt(0) instanceof ImageView);
		assertTrue(((ViewGroup) rows.getChildAt(1)).getChildAt(1) instanceof ImageView);
	}

	@Test
	public void shows21ThumbnailsAtATimeWithAMoreButton() throws Exception {
		Host.kamquat(".thumbnails").mkdirs();
		// 22 pictures, one more than a page.
		for (int i = 10; i < 32; i++) {
			Host.picture(Host.kamquat(i + ".png"), 8, 8, RED);
		}
		KamquatActivity home = open();
		assertEquals(21, thumbnails(home).size());
		View rows = home.findViewById(R.id.thumb_layout);
		// The more button is the first child of the last row. Clicking it adds the 22nd thumbnail.
		ViewGroup last = (ViewGroup) ((ViewGroup) rows).getChildAt(((ViewGroup) rows).getChildCount() - 1);
		last.getChildAt(0).performClick();
		assertEquals(22, thumbnails(home).size());
	}

	/**
	 * Only valid while a picture is shown; back to the grid, image_view is gone and findViewById
	 * returns null.
	 */
	private static Bitmap shownPicture(Activity home) {
		return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.image_view)).getDrawable()).getBitmap();
	}

	@Test
	public void aThumbnailShowsItsPictureFittedToTheScreenToShareOrDelete() throws Exception {
		Host.kamquat(".thumbnails").mkdirs();
		File picture = Host.picture(Host.kamquat("2.jpg"), 1000, 500, RED);
		Host.picture(Host.kamquat("1.jpg"), 8, 8, RED);
		KamquatActivity home = open();
		// Opens the 1000 x 500 picture, as the width of 250 below shows.
		thumbnails(home).get(0).performClick();
		// 1000 x 500 on a 320 x 470 screen: the larger ratio, 3.125, rounds up to a sample size of 4.
		assertEquals(250, shownPicture(home).getWidth());

		home.findViewById(R.id.share_button).performClick();
		// The share goes out wrapped in a chooser, and the send intent itself is its EXTRA_INTENT.
		Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		// The stream is a file uri that points straight at the picture in Kamquat/.
		assertEquals(picture, new File(stream.getPath()));
		// The chooser pauses the screen, which lets the picture go; back, the grid shows again.
		controller.pause().resume().windowFocusChanged(true);
		Host.runTasks();
		// Both pictures are back in the grid after the refresh.
		assertEquals(2, thumbnails(home).size());
		thumbnails(home).get(0).performClick();

		// Not deleted: once the dialog is gone and the window has its focus back, the picture is still shown.
		home.findViewById(R.id.delete_button).performClick();
		// Cancelling leaves the file in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		controller.windowFocusChanged(true);
		Host.runTasks();
		assertEquals(250, shownPicture(home).getWidth());

		home.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The window has its focus back once the dialog is gone.
		controller.windowFocusChanged(true);
		Host.runTasks();
		// Confirming removes the picture and its small thumbnail, and the grid keeps the other
		// picture.
		assertFalse(picture.exists());
		assertFalse(Host.kamquat(".thumbnails/2.jpg").exists());
		assertEquals(1, thumbnails(home).size());
	}

	@Test
	public void backLeavesThePictureForTheGridThenCloses() throws Exception {
		Host.kamquat(".thumbnails").mkdirs();
		Host.picture(Host.kamquat("1.jpg"), 8, 8, RED);
		KamquatActivity home = open();
		thumbnails(home).get(0).performClick();
		// The first back returns from the picture to the grid and keeps the activity open. The
		// second back finishes it.
		home.onBackPressed();
		assertNull(home.findViewById(R.id.image_view));
		assertEquals(1, thumbnails(home).size());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	private ShadowAlertDialog pickSource(KamquatActivity home) {
		home.findViewById(R.id.kamquat_button).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void kamquatButtonOffersThreeSourcesTheFirstTheKamquatCamera() {
		KamquatActivity home = open();
		ShadowAlertDialog dialog = pickSource(home);
		assertEquals(home.getString(R.string.select_source), dialog.getTitle().toString());
		int[] texts = { R.string.pick_kamquat, R.string.pick_camera, R.string.pick_gallery };
		int[] icons = { R.drawable.ic_launcher, R.drawable.ic_launcher_camera, R.drawable.ic_launcher_gallery };
		assertEquals(3, dialog.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// Each dialog row is a TextView built by the adapter from an Item, so its text is the
			// Item's text. Its icon is the left compound drawable, at index 0.
			TextView row = (TextView) dialog.getAdapter().getView(i, null, new FrameLayout(home)).findViewById(android.R.id.text1);
			assertEquals(home.getString(texts[i]), row.getText().toString());
			assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		dialog.clickOnItem(0);
		// The first source, the Kamquat camera, opens PreviewActivity.
		assertEquals(PreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertOpensTheEditor(Activity home, String uri) {
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		// The editor receives the picture as a uri string in the "uri" extra.
		assertEquals(uri, edit.getStringExtra("uri"));
	}

	@Test
	public void phoneCameraWritesInKamquatTmpAndItsPictureOpensTheEditor() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		KamquatActivity home = open();
		pickSource(home).clickOnItem(1);
		Intent capture = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The phone camera is asked to write into Kamquat/.tmp.
		assertEquals(Host.kamquat(".tmp"), new File(output.getPath()).getParentFile());
		// The result has no data. The editor still opens with the output uri chosen before the
		// capture.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		assertOpensTheEditor(home, output.toString());
	}

	@Test
	public void galleryPictureOpensTheEditorAndAResultWithoutOneSaysSo() {
		KamquatActivity home = open();
		pickSource(home).clickOnItem(2);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancelled pick starts nothing and shows no toast.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		// RESULT_OK without a data uri only shows the error toast.
		assertEquals(home.getString(R.string.picture_callback_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertOpensTheEditor(home, "content://media/1");
	}
}
