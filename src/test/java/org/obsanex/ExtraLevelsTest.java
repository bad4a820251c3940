/*
 * Checks that winning levels 2 and 10 unlock the extra levels and mirror mode, and that the extra
 * screen's grid starts bonus levels and records the won ones. Wins are faked by setting the won
 * state and tapping the bar.
 */
package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;

public class ExtraLevelsTest extends GameTest {

	void tapBarAfterAWin() {
		// Sets the won state by hand instead of playing the level through.
		game.game_state = game.GAME_STATE_WON;
		game.levelComplete = true;
		tapBar();
	}

	void touchCell(int column, int row) {
		// Grid cells lie 60 px apart from extraStartX and extraStartY, and the touch lands 25 px
		// into the cell.
		touch(game.extraStartX + 60 * column + 25, game.extraStartY + 60 * row + 25);
		waitScreen(game.screen_running);
	}

	/** wins the level; the unlock dialog's OK goes on to the world map at the next level */
	void winUnlocking(int level, String title) {
		play(level);
		tapBarAfterAWin();
		AlertDialog unlocked = dialog();
		assertEquals(title, shadowOf(unlocked).getTitle().toString());
		answer(unlocked, AlertDialog.BUTTON_POSITIVE);
		waitScreen(game.screen_worldMap);
		assertEquals(level + 1, game.currentLevel);
	}

	@Test
	public void levelsTwoAndTenUnlockTheExtraLevelsAndMirrorMode() {
		start();
		winUnlocking(2, "  Extra Levels  ");

		game.currentLevel = 10;
		game.delayScreen(game.screen_worldMap);
		waitScreen(game.screen_worldMap);
		assertEquals(1, game.unlock_extra);

		winUnlocking(10, "  Mirror Levels  ");
		// Clearing the flag and returning to the main menu must bring both unlock flags back to 1.
		game.unlock_extra = 0;
		game.delayScreen(game.screen_mainMenu);
		waitScreen(game.screen_mainMenu);
		assertEquals(1, game.unlock_extra);
		assertEquals(1, game.unlock_mirror);
	}

	@Test
	public void theGridPlaysBonusLevelsAndKeepsTheWonOnes() {
		start();
		openExtra();
		// The asserts fit 40, plus the page offset, plus 5 per row, plus the column. Column 2, row
		// 1 gives 47; on the second page, with offset 25, cell 0,0 gives 65 and cell 4,4 gives 89.
		touchCell(2, 1);
		assertEquals(47, game.currentLevel);
		tapBarAfterAWin();
		waitScreen(game.screen_extra);
		// extraLevels is indexed by level minus 40, so level 47 is marked at index 7.
		assertEquals('1', game.extraLevels[7]);

		touch(game.quickGameButtons[2]);
		touchCell(0, 0);
		assertEquals(65, game.currentLevel);
		// Back asks before leaving, and OK returns to the extra screen.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		answer(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitScreen(game.screen_extra);
		touchCell(4, 4);
		assertEquals(89, game.currentLevel);
		assertTrue(game.quickGame);

		// A new start must still show level 47 as won and level 48 as not won.
		start();
		assertEquals('1', game.extraLevels[7]);
		assertEquals('0', game.extraLevels[8]);
	}
}
