package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;

public class WordsTest extends GameTest {

	@Test
	public void startShowsTheMainMenu() {
		start();
		assertTrue(game.getWidth() > 0);
		assertEquals(View.VISIBLE, words.adView.getVisibility());
		assertEquals(4, game.mainMenu.length);
		SQLiteDatabase db = words.openOrCreateDatabase("blank", 0, null);
		assertEquals(3, db.rawQuery("select * from settings", null).getCount());
		assertEquals(1, db.rawQuery("select * from extraLevels", null).getCount());
	}
}
