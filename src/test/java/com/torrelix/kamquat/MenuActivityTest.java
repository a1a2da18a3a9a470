/*
 * Checks the accessory menu, a screen of galleries, one per accessory type, each bound to a file
 * named after its type under the app's files. open writes the given choices in a fixed type order
 * before the activity starts, then idles the main looper so that posted work runs. choose imitates
 * a user's selection in the same way. The tests read the files back through Host.conf and count
 * toasts through ShadowToast.
 */
package com.torrelix.kamquat;

import static org.junit.Assert.*;

import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	private static ActivityController<MenuActivity> open(String... confs) throws Exception {
		// At most six values: the i-th value goes to the i-th type, and types left out keep
		// whatever file they had.
		String[] types = { "ears", "hats", "beards", "rings", "glasses", "accessories" };
		for (int i = 0; i < confs.length; i++) {
			Host.conf(types[i], confs[i]);
		}
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
		Host.idle();
		return menu;
	}

	private static Gallery gallery(ActivityController<MenuActivity> menu, int id) {
		return (Gallery) menu.get().findViewById(id);
	}

	/** The user's choice in a gallery, and the menu's answer to it. */
	private static void choose(Gallery gallery, int position) {
		gallery.setSelection(position);
		// The gallery's selection listener runs from the main looper, so idling is what makes the
		// menu save the choice.
		Host.idle();
	}

	@Test
	public void aChoiceIsSavedAndAnnouncedAndOpeningOrResumingRestoresTheChoices() throws Exception {
		ActivityController<MenuActivity> menu = open("1", "2", "0", "1", "1", "1");
		assertEquals(1, gallery(menu, R.id.gallery_ears).getSelectedItemPosition());
		assertEquals(2, gallery(menu, R.id.gallery_hats).getSelectedItemPosition());
		assertEquals(1 + 13, gallery(menu, R.id.gallery_hats).getAdapter().getCount());
		// Restoring the saved choices at open announces nothing.
		assertEquals(0, ShadowToast.shownToastCount());

		choose(gallery(menu, R.id.gallery_rings), 4);
		assertEquals("4", Host.conf("rings"));
		assertEquals(menu.get().getString(R.string.changed_rings), ShadowToast.getTextOfLatestToast());

		Host.conf("beards", "5");
		menu.pause().resume();
		Host.idle();
		// A choice written while the menu was paused is read again on resume.
		assertEquals(5, gallery(menu, R.id.gallery_beards).getSelectedItemPosition());
	}

	@Test
	public void earsStartAt3WithoutAChoice() throws Exception {
		ActivityController<MenuActivity> menu = open();
		assertEquals(3, gallery(menu, R.id.gallery_ears).getSelectedItemPosition());
		// With no ears file the gallery starts at 3 and writes "3" back.
		assertEquals("3", Host.conf("ears"));
	}

	@Test
	public void theChangedToastIsNotShownAfterANoneThenAtMostOnceInSixChanges() throws Exception {
		ActivityController<MenuActivity> menu = open("1", "1", "1", "1", "0", "1");
		// Glasses were at 0, none. A change from none is saved but shows no toast.
		choose(gallery(menu, R.id.gallery_glasses), 2);
		assertEquals("2", Host.conf("glasses"));
		assertEquals(0, ShadowToast.shownToastCount());
		for (int change = 1; change <= 8; change++) {
			// Hats alternate 3, 2, 3, and so on. The toasts come at change 1 and change 8, with
			// six changes between them that show none.
			choose(gallery(menu, R.id.gallery_hats), 2 + change % 2);
			assertEquals(change < 8 ? 1 : 2, ShadowToast.shownToastCount());
		}
	}
}
