/*
 * Plays levels through drags, the trackball and the tap bar. It checks that taps at the world
 * map's edges step or zoom, that moves use up tiles, that a level ends won, lost or stuck, that a
 * win is saved to the settings database, and that retry, zoom and back work during a level.
 */
package org.obsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class PlayTest extends GameTest {
	/**
	 * x is the map's first index and y its second, with y growing downward.
	 */
	static final int[] RIGHT = {1, 0}, LEFT = {-1, 0}, UP = {0, -1}, DOWN = {0, 1};

	@Test
	public void worldMapSkipsZoomsAndStartsTheLevel() {
		start();
		game.currentLevel = 2;
		game.delayScreen(game.screen_worldMap);
		waitScreen(game.screen_worldMap);
		// A tap at the left edge moves on a level: 2 becomes 3, then 3 jumps to 10, and 39 stays
		// at 39.
		touch(5, 90);
		assertEquals(3, game.currentLevel);
		touch(5, 90);
		assertEquals(10, game.currentLevel);
		game.currentLevel = 39;
		touch(5, 90);
		assertEquals(39, game.currentLevel);

		// A tap at the right edge zooms so that the world map's width fits the screen.
		touch(game.getWidth() - 5, 90);
		assertTrue(game.zoomed);
		assertEquals((float) game.getWidth() / game.worldMap.getWidth(), game.zoomLevel, 0.0001);
		touch(game.getWidth() / 2, game.getHeight() / 2);
		assertFalse(game.zoomed);

		game.currentLevel = 1;
		tapBar();
		waitScreen(game.screen_running);
		// Level 1 has a 3 by 3 map.
		assertEquals(3, game.map.length);
		assertEquals(game.TILE_START, game.map[game.playerX][game.playerY]);
	}

	@Test
	public void dragsAndTheTrackballMoveThePlayerOneTile() {
		start();
		play(0);
		drag(LEFT);
		drag(UP);
		drag(RIGHT);
		assertEquals(0, game.playerX);
		assertEquals(0, game.playerY);
		// A trackball move with y = 1 steps the player down one tile.
		game.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		waitFor("the move", () -> game.playerY == 1 && game.playerDirY == 0);
		// The start tile keeps its value while the tile under the player reads 2, and leaving that
		// tile lowers it to 1.
		assertEquals(game.TILE_START, game.map[0][0]);
		assertEquals(2, game.map[0][1]);
		drag(RIGHT);
		assertEquals(1, game.playerX);
		assertEquals(1, game.map[0][1]);
	}

	@Test
	public void aLevelEndsWonLostOrStuck() {
		start();
		play(0);
		int[][] level = copy(game.map);
		// On level 0 these three drags lose, and tapping the bar on RETRY restores the map as it
		// was loaded.
		drag(DOWN);
		drag(RIGHT);
		drag(RIGHT);
		assertTrue(game.levelComplete);
		assertEquals(game.GAME_STATE_LOST, game.game_state);
		assertEquals(game.TAPBAR_TEXT_RETRY, game.tapbar_text);
		tapBar();
		assertFalse(game.levelComplete);
		assertArrayEquals(level, game.map);

		// From [0][0], two drags down reach [0][2]. [0][1] drops to 0 when it is left and [1][2]
		// is 0, so no move remains while the end is unreached, and the level ends stuck.
		game.map = new int[][] {{-1, 1, 1}, {0, 0, 0}, {0, 0, -2}};
		drag(DOWN);
		drag(DOWN);
		assertTrue(game.levelComplete);
		assertEquals(game.GAME_STATE_STUCK, game.game_state);
		assertEquals(game.TAPBAR_TEXT_RETRY, game.tapbar_text);

		game.loadLevel(false);
		// Solver's moves win a freshly loaded level 0, after which the bar offers CONTINUE.
		for (int[] move : Solver.win(game.map, game.playerX, game.playerY)) drag(move);
		assertTrue(game.levelComplete);
		assertEquals(game.GAME_STATE_WON, game.game_state);
		assertEquals(game.TAPBAR_TEXT_CONTINUE, game.tapbar_text);
	}

	@Test
	public void aWonLevelIsSavedAndAnotherStartContinuesThere() {
		start();
		play(0);
		for (int[] move : Solver.win(game.map, game.playerX, game.playerY)) drag(move);
		tapBar();
		waitScreen(game.screen_worldMap);
		assertEquals(1, game.currentLevel);
		// The save is kept in a database named "blank", in a settings table keyed by setting
		// number.
		Cursor saved = words.openOrCreateDatabase("blank", 0, null).rawQuery("select settingValue from settings where setting = ?",
				new String[] {"" + game.SETTING_PREVIOUSLEVEL});
		saved.moveToNext();
		assertEquals(1, saved.getInt(0));

		// A second start asks to continue and then resumes at level 1.
		start();
		touch(game.mainMenu[0]);
		answer(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitScreen(game.screen_worldMap);
		assertEquals(1, game.currentLevel);

		// Winning level 3 leads to level 10 and its intro.
		game.currentLevel = 3;
		game.game_state = game.GAME_STATE_WON;
		game.endLevel();
		waitScreen(game.screen_intro);
		assertEquals(10, game.currentLevel);
	}

	@Test
	public void retryZoomAndBackDuringALevel() {
		start();
		play(0);
		int[][] level = copy(game.map);
		drag(DOWN);
		// The bottom-left corner opens the retry dialog, and OK restores the map and puts the
		// player back on row 0.
		touch(1, game.getHeight() - 1);
		AlertDialog retry = dialog();
		answer(retry, AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(level, game.map);
		assertEquals(0, game.playerY);

		touch(game.getWidth() - 1, game.getHeight() - 1);
		assertTrue(game.zoomed);
		// The zoom fits three tiles across and four down on the screen, taking the smaller of the
		// two ratios.
		float fit = Math.min((float) game.getWidth() / (3 * game.tileWidth), (float) game.getHeight() / (4 * game.tileHeight));
		assertEquals(fit, game.zoomLevel, 0.0001);
		touch(game.getWidth() / 2, game.getHeight() / 2);
		assertFalse(game.zoomed);

		game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog quit = dialog();
		// The screen stays on the level until the quit dialog is answered.
		assertEquals(game.screen_running, game.current_screen);
		answer(quit, AlertDialog.BUTTON_POSITIVE);
		waitScreen(game.screen_mainMenu);
	}
}
