/*
 * Checks key handling. Back from four screens returns to the main menu, and a long press of the
 * d-pad centre opens a debug console whose codes change the level, win it or unlock modes.
 */
package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;

public class KeysTest extends GameTest {

	void console(String code) {
		game.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
		// Moves heldDown 2100 ms back so the release counts as a long press without waiting.
		game.heldDown -= 2100;
		game.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null);
		AlertDialog console = dialog();
		assertEquals("Debug Console:", shadowOf(console).getTitle().toString());
		((EditText) console.findViewById(R.id.username_edit)).setText(code);
		answer(console, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void backReturnsToTheMainMenu() {
		start();
		for (int screen : new int[] {game.screen_intro, game.screen_help, game.screen_worldMap, game.screen_extra}) {
			game.delayScreen(screen);
			waitScreen(screen);
			game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			waitScreen(game.screen_mainMenu);
		}
	}

	@Test
	public void theDebugConsoleOpensOnALongPressAndTakesCodes() {
		start();
		play(1);
		game.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
		game.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null);
		// A short press opens no dialog.
		assertSame(null, dialog());

		// An empty code leaves the level as it was.
		console("");
		assertEquals(1, game.currentLevel);
		assertFalse(game.levelComplete);
		console("icheat");
		assertTrue(game.levelComplete);
		assertEquals(game.GAME_STATE_WON, game.game_state);
		console("L12");
		assertEquals(12, game.currentLevel);
		console("L99");
		// L99 is past the last level, so the level becomes the last index of levelLocations.
		assertEquals(game.levelLocations.length - 1, game.currentLevel);
		console("unlock");
		game.delayScreen(game.screen_mainMenu);
		waitScreen(game.screen_mainMenu);
		assertEquals(1, game.unlock_extra);
		assertEquals(1, game.unlock_mirror);

		// In a quick game, icheat must not complete the level.
		game.quickGame = true;
		play(40);
		console("icheat");
		assertFalse(game.levelComplete);
	}
}
