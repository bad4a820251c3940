package org.obsanex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * A short search over a level's tile values: whether some walk from the start wins it. A lit bomb
 * must be left behind (its 3 x 3 block) within four moves and blows up once the player is out;
 * a quake tile turns into a one-visit tile (its flip mirrors the rest of the walk).
 */
class Solver {
	static final int[][] MOVES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	final Set<String> failed = new HashSet<>();
	/** the moves of the win found */
	final LinkedList<int[]> path = new LinkedList<>();
	final int n;

	Solver(int size) {
		n = size;
	}

	static boolean canWin(int[][] map, int x, int y) {
		return win(map, x, y) != null;
	}

	static LinkedList<int[]> win(int[][] map, int x, int y) {
		Solver solver = new Solver(map.length);
		return solver.walk(map, x, y, null) ? solver.path : null;
	}

	/** lit: a lit bomb's x, y and the moves made since it was lit */
	boolean walk(int[][] map, int x, int y, int[] lit) {
		String key = x + "," + y + Arrays.toString(lit) + Arrays.deepToString(map);
		if (failed.contains(key)) return false;
		for (int[] move : MOVES) {
			int nx = x + move[0], ny = y + move[1];
			if (nx < 0 || ny < 0 || nx >= n || ny >= n || map[nx][ny] == 0 || lit != null && nx == lit[0] && ny == lit[1]) continue;
			int[][] next = new int[n][];
			for (int i = 0; i < n; i++) next[i] = map[i].clone();
			if (next[x][y] >= 1 && next[x][y] <= 7) next[x][y]--;
			int tile = next[nx][ny];
			int[] nextLit = lit == null ? null : new int[] {lit[0], lit[1], lit[2] + 1};
			if (tile == 9) {
				if (nextLit != null) continue;
				next[nx][ny] = 1;
			}
			if (tile == 8 && nextLit == null) nextLit = new int[] {nx, ny, 0};
			if (nextLit != null) {
				if (Math.abs(nx - nextLit[0]) > 1 || Math.abs(ny - nextLit[1]) > 1) {
					if (!blast(next, nextLit)) continue;
					nextLit = null;
				} else if (nextLit[2] >= 4) continue;
			}
			if (tile == -2 || stuck(next, nx, ny)) {
				if (left(next) != 0) continue;
				path.addFirst(move);
				return true;
			}
			if (walk(next, nx, ny, nextLit)) {
				path.addFirst(move);
				return true;
			}
		}
		failed.add(key);
		return false;
	}

	boolean blast(int[][] map, int[] bomb) {
		for (int x = Math.max(0, bomb[0] - 1); x <= Math.min(n - 1, bomb[0] + 1); x++) {
			for (int y = Math.max(0, bomb[1] - 1); y <= Math.min(n - 1, bomb[1] + 1); y++) {
				if (map[x][y] == -2) return false;
				map[x][y] = 0;
			}
		}
		return true;
	}

	boolean stuck(int[][] map, int x, int y) {
		for (int[] move : MOVES) {
			int nx = x + move[0], ny = y + move[1];
			if (nx >= 0 && ny >= 0 && nx < n && ny < n && map[nx][ny] != 0) return false;
		}
		return true;
	}

	static int left(int[][] map) {
		int count = 0;
		for (int[] column : map) for (int tile : column) if (tile >= 0) count += tile;
		return count;
	}
}
