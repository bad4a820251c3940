/*
 * Checks the main menu's four buttons, in index order new game, extra levels, help and more games,
 * and the extra screen's mirror and page buttons. A locked feature answers with a dialog and
 * leaves the screen where it is.
 */
package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends GameTest {

	@Test
	public void newGameWithSavedLevelAsksToContinue() {
		start();
		// A saved level makes new game ask first: yes continues at level 12, and no starts level
		// 0's intro.
		game.savedLevel = 12;
		touch(game.mainMenu[0]);
		AlertDialog ask = dialog();
		assertEquals("  Continue previous game?\n\n", shadowOf(ask).getTitle().toString());
		answer(ask, AlertDialog.BUTTON_POSITIVE);
		waitScreen(game.screen_worldMap);
		assertEquals(12, game.currentLevel);

		game.delayScreen(game.screen_mainMenu);
		waitScreen(game.screen_mainMenu);
		touch(game.mainMenu[0]);
		answer(dialog(), AlertDialog.BUTTON_NEGATIVE);
		waitScreen(game.screen_intro);
		assertEquals(0, game.currentLevel);
	}

	@Test
	public void extraLevelsOpenOnlyOnceUnlocked() {
		start();
		touch(game.mainMenu[1]);
		assertEquals("  Extra Levels  ", shadowOf(dialog()).getTitle().toString());
		assertEquals(game.screen_mainMenu, game.current_screen);
		// No fade has started, so the screen stays on the menu.
		assertEquals(0, game.delayScreenAlphaDir);

		game.unlock_extra = 1;
		touch(game.mainMenu[1]);
		waitScreen(game.screen_extra);
	}

	@Test
	public void helpHidesTheAdvertUntilATouchReturnsToTheMenu() {
		start();
		touch(game.mainMenu[2]);
		waitScreen(game.screen_help);
		assertEquals(View.INVISIBLE, words.adView.getVisibility());
		touch(10, 10);
		// The banner is visible again right after the touch, before the fade back to the menu
		// ends.
		assertEquals(View.VISIBLE, words.adView.getVisibility());
		waitScreen(game.screen_mainMenu);
	}

	@Test
	public void moreGamesOpensTheMarketplace() {
		start();
		touch(game.mainMenu[3]);
		Intent started = shadowOf(words).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market", started.getData().getScheme());
	}

	@Test
	public void aTouchOutsideEveryButtonDoesNothing() {
		start();
		// The point 2,2 lies outside every menu button.
		touch(2, 2);
		assertEquals(0, game.delayScreenAlphaDir);
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertNull(shadowOf(words).getNextStartedActivity());
	}

	@Test
	public void extraScreenButtonsToggleMirrorAndPage() {
		start();
		openExtra();
		myButton mirror = game.quickGameButtons[0];
		touch(mirror);
		assertEquals("  Mirror Mode", shadowOf(dialog()).getTitle().toString());
		// While mirror mode is locked, the button shows a dialog and leaves the mode off; once
		// unlocked, each touch toggles it.
		assertEquals(0, game.mirror_on);
		game.unlock_mirror = 1;
		touch(mirror);
		assertEquals(1, game.mirror_on);
		touch(mirror);
		assertEquals(0, game.mirror_on);

		// The page button switches the grid's offset between 0 and 25.
		touch(game.quickGameButtons[2]);
		assertEquals(25, game.extraLevelOffset);
		touch(game.quickGameButtons[2]);
		assertEquals(0, game.extraLevelOffset);
	}
}
