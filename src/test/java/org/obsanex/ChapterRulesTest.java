/*
 * Checks the tiles and rules that later chapters add: blockers, lit bombs, fireballs, quakes and
 * mirrored bonus levels. Levels start through play and are mostly walked with Solver's winning
 * moves. Some cases set the game's arrays, timestamps and position by hand so a blast or burn
 * comes quickly.
 */
package org.obsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChapterRulesTest extends GameTest {

	/**
	 * Mirrors a square map. With horizontal set the first index is reversed, so for n = 5
	 * flip[0][y] is map[4][y]; otherwise the second index is reversed.
	 */
	int[][] flipped(int[][] map, boolean horizontal) {
		int n = map.length;
		int[][] flip = new int[n][n];
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) flip[x][y] = horizontal ? map[n - 1 - x][y] : map[x][n - 1 - y];
		}
		return flip;
	}

	/** walks the moves and, once out of a lit bomb's block, waits there for its blast */
	void walk(List<int[]> moves) {
		for (int[] move : moves) {
			drag(move);
			for (int x = 0; x < game.map.length; x++) {
				for (int y = 0; y < game.map.length; y++) {
					// Copied because the lambda below needs effectively final values.
					int bx = x, by = y;
					// A bomb counts as lit when its blocker holds more than 1, which the tests
					// elsewhere set from the clock. The wait starts only once the player is over
					// one tile away on either axis, outside its 3 x 3 block, and it ends when the
					// bomb's tile reads 0.
					if (game.map[x][y] == game.TILE_BOOM && game.blockers[x][y] > 1
							&& (Math.abs(game.playerX - x) > 1 || Math.abs(game.playerY - y) > 1)) {
						waitFor("the blast", () -> game.map[bx][by] == 0);
					}
				}
			}
		}
	}

	@Test
	public void chapterOneBlockersCoverTilesUntilTheyAreUsedUp() {
		start();
		play(10);
		for (int x = 0; x < game.map.length; x++) {
			for (int y = 0; y < game.map.length; y++) {
				// On level 10, every tile with a blocker of 1 must still have uses left.
				if (game.blockers[x][y] == 1) assertTrue(game.map[x][y] > 0);
			}
		}
		walk(Solver.win(game.map, game.playerX, game.playerY));
		assertEquals(game.GAME_STATE_WON, game.game_state);
		// After the win, each column must be all zeros, the default of a new long array.
		for (long[] column : game.blockers) assertArrayEquals(new long[column.length], column);
	}

	@Test
	public void aBombLightsBlowsUpItsBlockAndEndsTheLevel() {
		start();
		play(20);
		List<int[]> win = Solver.win(game.map, game.playerX, game.playerY);
		// Replays the winning moves from the start to find the first bomb tile on the path.
		int x = game.playerX, y = game.playerY;
		for (int[] move : win) {
			x += move[0];
			y += move[1];
			if (game.map[x][y] == game.TILE_BOOM) break;
		}
		int bombX = x, bombY = y;
		walk(win);
		assertEquals(game.GAME_STATE_WON, game.game_state);
		// The bound 4 takes level 20's map as 5 by 5; the whole clamped block around the bomb must
		// be empty after the win.
		for (int bx = Math.max(0, bombX - 1); bx <= Math.min(4, bombX + 1); bx++) {
			for (int by = Math.max(0, bombY - 1); by <= Math.min(4, bombY + 1); by++) assertEquals(0, game.map[bx][by]);
		}

		game.loadLevel(false);
		game.playerX = bombX;
		game.playerY = bombY;
		// The player stands on a bomb lit 2900 ms ago, so the blast comes soon and must end the
		// level in the bomb state.
		game.blockers[bombX][bombY] = System.currentTimeMillis() - 2900;
		waitFor("the blast", () -> game.levelComplete);
		assertEquals(game.GAME_STATE_BOMB, game.game_state);

		game.loadLevel(false);
		long[][] blockers = new long[5][5];
		blockers[2][1] = System.currentTimeMillis() - 2900;
		game.blockers = blockers;
		// The bomb at [2][1] blasts while the player is at the start, two columns away. Its block,
		// columns 1 to 3 and rows 0 to 2, takes [1][0], the only tile with uses left, and misses
		// the end at [4][4], so the level counts as won.
		game.map = new int[][] {{-1, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {0, 8, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, -2}};
		game.playerX = 0;
		game.playerY = 0;
		waitFor("the blast", () -> game.levelComplete);
		assertEquals(game.GAME_STATE_WON, game.game_state);
	}

	@Test
	public void aFireballBurnsThePlayerAndLeavesNoneToLaterLevels() {
		start();
		play(30);
		assertNotNull(game.fireballs);
		// A fireball value of 3 put under the player must burn them, and loading level 0
		// afterwards must leave no fireball array.
		game.fireballs[game.playerX][game.playerY] = 3;
		waitFor("the fireball", () -> game.levelComplete);
		assertEquals(game.GAME_STATE_BOMB, game.game_state);
		play(0);
		assertNull(game.fireballs);
	}

	@Test
	public void aQuakeFlipsTheMapAndThePlayer() {
		start();
		play(14);
		List<int[]> win = Solver.win(game.map, game.playerX, game.playerY);
		// Walks the winning path until its next step lands on the quake tile, then takes that
		// step.
		while (game.map[game.playerX + win.get(0)[0]][game.playerY + win.get(0)[1]] != game.TILE_QUAKE) {
			drag(win.remove(0));
		}
		drag(win.get(0));
		int[][] before = copy(game.map);
		// The quake tile is expected to read 1 once the player stands on it, so the expected map
		// holds 1 there.
		before[game.playerX][game.playerY] = 1;
		int x = game.playerX, y = game.playerY;
		waitFor("the quake", () -> !game.isZoomingForShuffle);
		assertEquals(1, game.map[game.playerX][game.playerY]);
		// The flip may go either way, and whichever one matched decides which of the player's
		// coordinates is mirrored; a horizontal flip with n = 5 moves x from 1 to 3.
		boolean horizontal = Arrays.deepEquals(flipped(before, true), game.map);
		assertTrue(horizontal || Arrays.deepEquals(flipped(before, false), game.map));
		int n = game.map.length;
		assertEquals(horizontal ? n - 1 - x : x, game.playerX);
		assertEquals(horizontal ? y : n - 1 - y, game.playerY);
		walk(Solver.win(game.map, game.playerX, game.playerY));
		assertEquals(game.GAME_STATE_WON, game.game_state);

		// At level 20, each lit bomb must read 0 in the map array that was held before
		// beginShuffle is called.
		play(20);
		int[][] level = game.map;
		for (int bx = 0; bx < 5; bx++) {
			for (int by = 0; by < 5; by++) {
				if (level[bx][by] == game.TILE_BOOM) {
					game.blockers[bx][by] = System.currentTimeMillis();
					game.beginShuffle();
					assertEquals(0, level[bx][by]);
				}
			}
		}
	}

	@Test
	public void mirrorModeFlipsABonusLevelOnce() {
		start();
		// Level 40 is first loaded plain to record it, then played with mirror mode on and
		// quickGame set. The map must come out flipped one way, with the player on the start.
		game.currentLevel = 40;
		game.loadLevel(false);
		int[][] level = copy(game.map);
		game.mirror_on = 1;
		game.quickGame = true;
		play(40);
		assertFalse(Arrays.deepEquals(level, game.map));
		assertTrue(Arrays.deepEquals(flipped(level, true), game.map) || Arrays.deepEquals(flipped(level, false), game.map));
		assertEquals(game.TILE_START, game.map[game.playerX][game.playerY]);
	}
}
