/*
 * Loads each checked level from 0 to 89 and requires a square map with exactly one start and one
 * end, the player on the start, and a win that Solver can find.
 */
package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapsTest extends GameTest {

	@Test
	public void everyLevelTheGameReachesLoadsAndCanBeWon() {
		start();
		for (int level = 0; level <= 89; level++) {
			// Skips levels 4 to 9 and 80 to 88, while level 89 is still checked.
			if (level > 3 && level < 10 || level > 79 && level < 89) continue;
			// Clearing the map first makes a load that sets none fail here, instead of passing
			// with the previous level's map.
			game.map = null;
			game.currentLevel = level;
			game.loadLevel(false);
			int[][] map = game.map;
			assertNotNull("map" + level, map);
			int starts = 0, ends = 0;
			for (int[] column : map) {
				assertEquals("map" + level + " is square", map.length, column.length);
				for (int tile : column) {
					starts += tile == game.TILE_START ? 1 : 0;
					ends += tile == game.TILE_END ? 1 : 0;
				}
			}
			assertEquals(1, starts);
			assertEquals(1, ends);
			assertEquals(game.TILE_START, map[game.playerX][game.playerY]);
			assertTrue("map" + level + " can be won", Solver.canWin(map, game.playerX, game.playerY));
		}
	}
}
