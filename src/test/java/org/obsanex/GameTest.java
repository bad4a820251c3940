/*
 * Helpers shared by every game test. start must run first, because it builds the activity and sets
 * game. Tests then drive the canvas with synthetic touches, key calls and direct field writes. The
 * game's state changes off the test thread, so each check polls through waitFor, which idles the
 * main looper between polls so that posted work and dialogs run.
 */
package org.obsanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts Words as the launcher does and drives its myCanvas while the game thread runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	Words words;
	myCanvas game;

	void start() {
		// setup() takes the activity through create, start and resume, so onCreate has already
		// built the layout.
		words = Robolectric.buildActivity(Words.class).setup().get();
		game = (myCanvas) ((ViewGroup) ((ViewGroup) words.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		waitScreen(game.screen_mainMenu);
	}

	void waitFor(String what, BooleanSupplier condition) {
		// Allows thirty seconds before the assertion fails. The condition is checked before any
		// wait, so one that is already true returns at once.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Runs queued main-looper work, then sleeps 10 ms so the game thread can move on.
			shadowOf(Looper.getMainLooper()).idle();
			pause(10);
		}
	}

	void waitScreen(int screen) {
		// A screen counts as reached only once its fade has stopped.
		waitFor("screen " + screen, () -> game.current_screen == screen && game.delayScreenAlphaDir == 0);
	}

	void event(int action, float x, float y) {
		// The arguments to obtain are down time, event time, action, x, y and meta state; both
		// times are 0.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void touch(float x, float y) {
		event(MotionEvent.ACTION_DOWN, x, y);
		event(MotionEvent.ACTION_UP, x, y);
	}

	void touch(myButton button) {
		// Touches the button's centre, which lies inside its hit bounds.
		touch(button.x + button.image.getWidth() / 2, button.y + button.image.getHeight() / 2);
	}

	/** a drag of 40 px one way from the centre, then waits until the player's move is done */
	void drag(int[] move) {
		float x = game.getWidth() / 2f, y = game.getHeight() / 2f;
		event(MotionEvent.ACTION_DOWN, x, y);
		event(MotionEvent.ACTION_MOVE, x + 40 * move[0], y + 40 * move[1]);
		event(MotionEvent.ACTION_UP, x, y);
		waitFor("the move", () -> game.playerDirX == 0 && game.playerDirY == 0);
		pause(50);
	}

	void pause(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** starts a level as the world map's tap bar does */
	void play(int level) {
		game.currentLevel = level;
		game.delayScreen(game.screen_running);
		waitScreen(game.screen_running);
	}

	void openExtra() {
		game.unlock_extra = 1;
		touch(game.mainMenu[1]);
		waitScreen(game.screen_extra);
	}

	void tapBar() {
		// Taps the bottom centre, two pixels above the edge.
		touch(game.getWidth() / 2, game.getHeight() - 2);
	}

	int[][] copy(int[][] map) {
		int[][] copy = new int[map.length][];
		// Clones each column separately, so changes to the copy's tiles do not reach the source
		// map.
		for (int i = 0; i < map.length; i++) copy[i] = map[i].clone();
		return copy;
	}

	AlertDialog dialog() {
		// Idles first so that a dialog posted to the main looper is shown before the latest one is
		// read; the result is null when no dialog was shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the button's click handler, and anything it posts, run before the test
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
