package org.obsanex;

import java.util.Random;

public class mapMaker {
	static int[][] map,fresh;
	static int startX,startY;
	Random rand = new Random();
	int[][] moves = {{1,0},{-1,0},{0,1},{0,-1}};

	public mapMaker() {
		// A random walk from the start makes the level, so it can always be won: each tile is
		// left as many times as the walk leaves it, and the end is the walk's last, fresh tile.
		int size = 4+rand.nextInt(3);
		while(true){
			int[][] made = new int[size][size];
			boolean[][] crossed = new boolean[size][size];
			int x = rand.nextInt(size),y = rand.nextInt(size),sx = x,sy = y;
			crossed[x][y] = true;
			int steps = size*size+rand.nextInt(size*size);
			boolean last = false;
			// The walk makes at least steps tries, then goes on until it stands on a new tile.
			// Past three times steps the loop stops, and with last false the whole walk is made
			// again.
			for(int step = 0;step<steps*3 && (step < steps || !last);step++){
				int[] move = moves[rand.nextInt(4)];
				int nx = x+move[0],ny = y+move[1];
				// Tiles other than the start stop at 7 leavings, so their values stay within 1 to
				// 7.
				if(nx < 0 || ny < 0 || nx >= size || ny >= size || (made[x][y] == 7 && (x != sx || y != sy))){
					continue;
				}
				made[x][y]++;
				x = nx;
				y = ny;
				last = !crossed[x][y];
				crossed[x][y] = true;
			}
			if(!last){
				continue;
			}
			// The end was never left, so -2 replaces a 0. The start's count gives way to -1.
			made[sx][sy] = -1;
			made[x][y] = -2;
			fresh = made;
			map = getFresh();
			startX = sx;
			startY = sy;
			break;
		}
	}

	public static int[][] getFresh(){
		//a new copy of the level as it was made
		int[][] copy = new int[fresh.length][];
		for(int i = 0;i<fresh.length;i++){
			copy[i] = fresh[i].clone();
		}
		return copy;
	}
}
