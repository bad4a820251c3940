/*
 * Robolectric tests that call the inherited start() and then check the resulting game state. The
 * first test checks that the game has a positive width, the ad view is visible, the main menu has
 * four entries, and the database row counts are as expected. The second test builds a list of
 * drawable names and checks that loading each one returns a drawable made from the resource of
 * that exact name.
 */
package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WordsTest extends GameTest {

	@Test
	public void startShowsTheMainMenu() {
		start();
		assertTrue(game.getWidth() > 0);
		assertEquals(View.VISIBLE, words.adView.getVisibility());
		assertEquals(4, game.mainMenu.length);
		SQLiteDatabase db = words.openOrCreateDatabase("blank", 0, null);
		// The database named blank must hold exactly three settings rows and one extraLevels row
		// after start.
		assertEquals(3, db.rawQuery("select * from settings", null).getCount());
		assertEquals(1, db.rawQuery("select * from extraLevels", null).getCount());
	}

	@Test
	public void everyImageTheGameLoadsHasItsOwnDrawable() throws Exception {
		start();
		List<String> names = new ArrayList<>(Arrays.asList("start", "end", "blocker", "shadow", "smallfire",
				"tapbar", "retry", "zoom", "skip", "quickgamebutton", "extralevel", "extraleveldone", "back", "help",
				"map", "markeroff", "markeron", "introsky", "introfloor", "man", "woman", "heart", "evil", "spell",
				"story", "story2", "story3", "story4", "story5", "darkforest", "frontforest", "bigtree", "town",
				"warning", "redground", "flame", "hallend", "shine"));
		String[] numbered = {"tile", "player", "emotion", "gamestate", "gameend", "mainmenu", "mirror", "back", "b"};
		// Each count pairs with the prefix at the same index, so "tile" with 10 adds tile0 to
		// tile9, and "b" with 13 adds b0 to b12.
		int[] counts = {10, 4, 2, 4, 2, 4, 2, 4, 13};
		for (int i = 0; i < numbered.length; i++) {
			for (int n = 0; n < counts[i]; n++) names.add(numbered[i] + n);
		}
		for (String name : names) {
			// getField throws if no drawable has this name, which fails the test, and getInt(null)
			// reads the static field.
			int id = R.drawable.class.getField(name).getInt(null);
			// The name is the assertion message, so a failure shows which image loaded from the
			// wrong resource.
			assertEquals(name, id, shadowOf(game.loadImage(name)).getCreatedFromResId());
		}
	}
}
