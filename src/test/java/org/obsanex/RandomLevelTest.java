/*
 * Starts a random level from the extra screen and checks that it matches mapMaker's fresh copy, is
 * square, has the player on the start and can be won. Retry must bring back that copy, and a new
 * random level started after leaving must differ from it.
 */
package org.obsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

public class RandomLevelTest extends GameTest {

	@Test
	public void randomPlaysANewWinnableLevelThatRetryRestores() {
		start();
		openExtra();
		touch(game.quickGameButtons[1]);
		waitScreen(game.screen_running);
		// A random level runs as level -1.
		assertEquals(-1, game.currentLevel);
		int[][] made = mapMaker.getFresh();
		assertArrayEquals(made, game.map);
		assertEquals(made.length, made[0].length);
		assertEquals(game.TILE_START, made[game.playerX][game.playerY]);
		LinkedList<int[]> win = Solver.win(made, game.playerX, game.playerY);
		assertTrue(win != null);

		// Two moves are expected to change the map, because the second leaves a tile that then has
		// one use fewer.
		drag(win.get(0));
		drag(win.get(1));
		assertFalse(Arrays.deepEquals(made, game.map));
		touch(1, game.getHeight() - 1);
		AlertDialog retry = dialog();
		answer(retry, AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(made, game.map);
		assertEquals(game.TILE_START, game.map[game.playerX][game.playerY]);

		game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		answer(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitScreen(game.screen_extra);
		touch(game.quickGameButtons[1]);
		waitScreen(game.screen_running);
		// Leaving and pressing random again must build a new map instead of reusing the last one.
		assertFalse(Arrays.deepEquals(made, game.map));
	}
}
