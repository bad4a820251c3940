package org.obsanex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A short search over a level's tile values: whether some walk from the start wins it. A lit bomb
 * must be left behind (its 3 x 3 block) within four moves and blows up once the player is out;
 * a quake tile turns into a one-visit tile (its flip mirrors the rest of the walk). Walks that
 * cut off a tile still to be used are not followed. A level with no bomb or quake tile is first
 * made into one walk as a whole (walkThrough), since a long random level has too many walks to
 * search one by one.
 */
class Solver {
	static final int[][] MOVES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	/**
	 * States already searched without a win, keyed by position, bomb and map.
	 */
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
		LinkedList<int[]> path = walkThrough(map, x, y);
		if (path != null) return path;
		Solver solver = new Solver(map.length);
		return solver.walk(map, x, y, null) ? solver.path : null;
	}

	/** lit: a lit bomb's x, y and the moves made since it was lit */
	boolean walk(int[][] map, int x, int y, int[] lit) {
		// The whole map is in the key, since states differ by their tile counts as well as by
		// position.
		String key = x + "," + y + Arrays.toString(lit) + Arrays.deepToString(map);
		if (failed.contains(key)) return false;
		for (int[] move : MOVES) {
			int nx = x + move[0], ny = y + move[1];
			// Empty tiles and the lit bomb's own tile can't be stepped on.
			if (nx < 0 || ny < 0 || nx >= n || ny >= n || map[nx][ny] == 0 || lit != null && nx == lit[0] && ny == lit[1]) continue;
			int[][] next = new int[n][];
			for (int i = 0; i < n; i++) next[i] = map[i].clone();
			// Only counts of 1 to 7 drop on leaving. The start (-1) and the bomb and quake values
			// stay.
			if (next[x][y] >= 1 && next[x][y] <= 7) next[x][y]--;
			int tile = next[nx][ny];
			int[] nextLit = lit == null ? null : new int[] {lit[0], lit[1], lit[2] + 1};
			// A quake is never taken while a bomb is lit, and once stepped on it becomes a
			// one-visit tile.
			if (tile == 9) {
				if (nextLit != null) continue;
				next[nx][ny] = 1;
			}
			// Stepping onto a bomb lights it, with no moves counted yet.
			if (tile == 8 && nextLit == null) nextLit = new int[] {nx, ny, 0};
			if (nextLit != null) {
				// Stepping out of the block blasts it. The blast fails if the end is inside. Still
				// inside after four moves, the walk is dropped.
				if (Math.abs(nx - nextLit[0]) > 1 || Math.abs(ny - nextLit[1]) > 1) {
					if (!blast(next, nextLit)) continue;
					nextLit = null;
				} else if (nextLit[2] >= 4) continue;
			}
			// Reaching the end or getting stuck ends the walk, and it wins only with no counts
			// left.
			if (tile == -2 || stuck(next, nx, ny)) {
				if (left(next) != 0) continue;
				path.addFirst(move);
				return true;
			}
			// Walks that cut a tile off from the player are not followed.
			if (!connected(next, nx, ny, nextLit)) continue;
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

	/** whether the end and every tile still to be used (but a lit bomb's block) can be reached from x, y */
	boolean connected(int[][] map, int x, int y, int[] lit) {
		boolean[][] seen = new boolean[n][n];
		LinkedList<int[]> open = new LinkedList<>();
		open.add(new int[] {x, y});
		seen[x][y] = true;
		while (!open.isEmpty()) {
			int[] at = open.remove();
			for (int[] move : MOVES) {
				int nx = at[0] + move[0], ny = at[1] + move[1];
				if (nx >= 0 && ny >= 0 && nx < n && ny < n && !seen[nx][ny] && map[nx][ny] != 0) {
					seen[nx][ny] = true;
					// The end is marked but not passed through, since a walk stops there.
					if (map[nx][ny] != -2) open.add(new int[] {nx, ny});
				}
			}
		}
		for (int tx = 0; tx < n; tx++) {
			for (int ty = 0; ty < n; ty++) {
				boolean cleared = lit != null && Math.abs(tx - lit[0]) <= 1 && Math.abs(ty - lit[1]) <= 1;
				if ((map[tx][ty] > 0 && !cleared || map[tx][ty] == -2) && !seen[tx][ty]) return false;
			}
		}
		return true;
	}

	/**
	 * For a level with no bomb or quake tile (the random level) a walk from the start x, y is made
	 * in one piece: the visits are paired into moves between neighbours, each tile stepped onto and
	 * off as often as its value says, the end onto once and the start as often as is left over (the
	 * tiles alternate in colour like a chessboard's, so this is a flow from one colour to the other),
	 * pairs are swapped around a square until the moves hang together, and the moves are then
	 * walked one after another (Hierholzer). The walk is played through by the game's rules.
	 */
	static LinkedList<int[]> walkThrough(int[][] map, int x, int y) {
		// Tile t is x * n + y. A square's colour is (x + y) % 2.
		int n = map.length, size = n * n, start = x * n + y, startColour = (x + y) % 2;
		int[] need = new int[size];
		int[] sum = new int[2];
		if (map[x][y] != -1) return null;
		for (int t = 0; t < size; t++) {
			int tile = map[t / n][t % n];
			if (tile > 7) return null;
			// A tile of value v is entered v times and left v times, so it has 2v move ends. The
			// end has 1.
			need[t] = tile == -2 ? 1 : Math.max(tile, 0) * 2;
			sum[(t / n + t % n) % 2] += need[t];
		}
		// Every move joins the two colours, so each colour must have the same number of move ends.
		// The start takes the difference: for example, 7 on the other colour and 4 on its own give
		// the start 3.
		need[start] = sum[1 - startColour] - sum[startColour];
		// A fixed seed makes the attempts the same on every run.
		Random random = new Random(1);
		// The start is left once more than it is entered, so its count must be positive and odd.
		for (int attempt = 0; attempt < 1000 && need[start] > 0 && need[start] % 2 == 1; attempt++) {
			int[][] moves = pair(map, need, startColour, random);
			if (moves == null) continue;
			// Swaps go on until all the moves form one group or no square allows a swap.
			while (!together(moves, need) && swap(moves, n)) {
			}
			if (!together(moves, need)) continue;
			LinkedList<Integer> stack = new LinkedList<>(), trail = new LinkedList<>();
			stack.push(start);
			while (!stack.isEmpty()) {
				int at = stack.peek(), to = 0;
				while (to < size && moves[at][to] == 0) to++;
				if (to == size) {
					trail.addFirst(stack.pop());
				} else {
					moves[at][to]--;
					moves[to][at]--;
					stack.push(to);
				}
			}
			LinkedList<int[]> path = new LinkedList<>();
			for (int i = 1; i < trail.size(); i++) {
				// The difference of neighbouring indexes gives dx, dy, for example 1, 0 for a step
				// of n.
				path.add(new int[] {trail.get(i) / n - trail.get(i - 1) / n, trail.get(i) % n - trail.get(i - 1) % n});
			}
			// The walk is replayed by the game's rules before it is returned.
			return wins(map, x, y, path) ? path : null;
		}
		return null;
	}

	/** the moves between each pair of neighbours, from a flow with its paths tried in a random order */
	static int[][] pair(int[][] map, int[] need, int startColour, Random random) {
		int n = map.length, size = n * n, source = size, sink = size + 1, total = 0;
		// Index size is the source and size + 1 the sink. Edges run from the start's colour to the
		// other.
		int[][] capacity = new int[size + 2][size + 2];
		for (int t = 0; t < size; t++) {
			if ((t / n + t % n) % 2 != startColour) {
				capacity[t][sink] = need[t];
				continue;
			}
			capacity[source][t] = need[t];
			total += need[t];
			for (int[] move : MOVES) {
				int nx = t / n + move[0], ny = t % n + move[1];
				// Only neighbours that both still need moves are joined.
				if (need[t] > 0 && nx >= 0 && ny >= 0 && nx < n && ny < n && need[nx * n + ny] > 0) capacity[t][nx * n + ny] = 1000;
			}
		}
		List<Integer> order = new ArrayList<>();
		for (int t = 0; t < size + 2; t++) order.add(t);
		Collections.shuffle(order, random);
		int flow = 0;
		// Augmenting paths are found one at a time in the shuffled order, so each attempt can pair
		// differently.
		for (int pushed; (pushed = push(capacity, order, source, sink, Integer.MAX_VALUE, new boolean[size + 2])) > 0;) flow += pushed;
		// Some tile's need could not be met with this order.
		if (flow != total) return null;
		int[][] moves = new int[size][size];
		for (int a = 0; a < size; a++) {
			for (int b = 0; b < size; b++) {
				if ((a / n + a % n) % 2 == startColour && (b / n + b % n) % 2 != startColour) {
					// For a pair a to b, the reverse capacity holds the flow sent from a to b, and
					// each unit is one move between them.
					moves[a][b] = moves[b][a] = capacity[b][a];
				}
			}
		}
		return moves;
	}

	static int push(int[][] capacity, List<Integer> order, int from, int sink, int most, boolean[] seen) {
		if (from == sink) return most;
		seen[from] = true;
		for (int to : order) {
			// seen keeps a path from coming back through a tile.
			if (capacity[from][to] > 0 && !seen[to]) {
				int pushed = push(capacity, order, to, sink, Math.min(most, capacity[from][to]), seen);
				if (pushed > 0) {
					capacity[from][to] -= pushed;
					capacity[to][from] += pushed;
					// One path per call, and the caller repeats until nothing more gets through.
					return pushed;
				}
			}
		}
		return 0;
	}

	/** the group of tiles joined by moves to each tile */
	static int[] groups(int[][] moves) {
		int[] group = new int[moves.length];
		for (int t = 0; t < group.length; t++) group[t] = t;
		// Labels spread until nothing changes, and each group takes its lowest tile index.
		for (boolean changed = true; changed;) {
			changed = false;
			for (int a = 0; a < group.length; a++) {
				for (int b = 0; b < group.length; b++) {
					if (moves[a][b] > 0 && group[b] < group[a]) {
						group[a] = group[b];
						changed = true;
					}
				}
			}
		}
		return group;
	}

	static boolean together(int[][] moves, int[] need) {
		int[] group = groups(moves);
		int first = -1;
		for (int t = 0; t < need.length; t++) {
			// Tiles with no moves needn't join any group.
			if (need[t] == 0) continue;
			if (first == -1) first = group[t];
			if (group[t] != first) return false;
		}
		return true;
	}

	/**
	 * Around a square a, b, c, d whose sides ab and cd carry moves of two groups, one move of each
	 * becomes a move along bc and da: every tile keeps its count and the groups join.
	 */
	static boolean swap(int[][] moves, int n) {
		int[] group = groups(moves);
		for (int x = 0; x + 1 < n; x++) {
			for (int y = 0; y + 1 < n; y++) {
				// a, b, c and d go round the square: x,y, then x,y+1, then x+1,y+1, then x+1,y.
				int a = x * n + y, b = a + 1, c = a + n + 1, d = a + n;
				// The second turn rotates the corners, so bc and da are tried as the sides
				// carrying moves.
				for (int turn = 0; turn < 2; turn++) {
					// Side ab lies in a's group and side cd in c's group, so the two groups
					// differ.
					if (moves[a][b] > 0 && moves[c][d] > 0 && group[a] != group[c]) {
						moves[a][b]--;
						moves[b][a]--;
						moves[c][d]--;
						moves[d][c]--;
						moves[b][c]++;
						moves[c][b]++;
						moves[d][a]++;
						moves[a][d]++;
						return true;
					}
					int first = a;
					a = b;
					b = c;
					c = d;
					d = first;
				}
			}
		}
		return false;
	}

	/** whether the moves win the level by the game's rules */
	static boolean wins(int[][] level, int x, int y, List<int[]> path) {
		int[][] map = new int[level.length][];
		for (int i = 0; i < map.length; i++) map[i] = level[i].clone();
		for (int[] move : path) {
			// A move past the end loses.
			if (map[x][y] == -2) return false;
			if (map[x][y] > 0) map[x][y]--;
			x += move[0];
			y += move[1];
			if (map[x][y] == 0) return false;
		}
		// The walk must end on the end with every count used up.
		return map[x][y] == -2 && left(map) == 0;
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
		// Negative markers don't count.
		for (int[] column : map) for (int tile : column) if (tile >= 0) count += tile;
		return count;
	}
}
