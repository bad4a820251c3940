/*
 * Follows the chapter intros. Each animation step must run in order while characters move and fade
 * and the screen shakes and flashes, and the intro then hands over to the story overview. Touches
 * either skip the intro or leave it.
 */
package org.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import org.junit.Test;

public class IntroTest extends GameTest {

	@Test
	public void levelZerosIntroPlaysItsStepsThenTheStory() {
		start();
		touch(game.mainMenu[0]);
		waitFor("the intro", () -> game.current_screen == game.screen_intro);
		// Level 0's intro has 19 steps, and introStep ends equal to that count.
		assertEquals(19, game.animation.length);
		introObject man = game.introChars[game.INTRO_MALE];
		boolean manArrived = false, shook = false, flashed = false;
		int step = 0;
		while (game.current_screen == game.screen_intro) {
			assertTrue("steps run in order", game.introStep >= step);
			step = game.introStep;
			// The man counts as arrived when his centre reaches 30 px left of the screen's middle.
			manArrived |= man.x == game.getWidth() / 2 - 30;
			shook |= game.shakeTime != 0;
			flashed |= game.flashTime != 0;
			// An always-true condition just idles the main looper once.
			waitFor("a tick", () -> true);
			pause(5);
		}
		assertTrue(manArrived && shook && flashed);
		assertEquals(19, game.introStep);
		assertEquals(0, game.introChars[game.INTRO_GROUND].alpha);
		assertEquals(game.screen_overview, game.current_screen);
		assertSame(game.introChars[game.INTRO_STORY].image, game.story);
		touch(10, 10);
		waitScreen(game.screen_worldMap);
	}

	@Test
	public void newGamePlaysLevelZerosIntroAndTwoTouchesSkipIt() {
		start();
		game.currentLevel = 7;
		touch(game.mainMenu[0]);
		waitScreen(game.screen_intro);
		assertEquals(0, game.currentLevel);
		touch(10, 10);
		// The first touch only arms the skip; the second leaves for the world map.
		assertTrue(game.skipOnTouch);
		assertEquals(game.screen_intro, game.current_screen);
		touch(10, 10);
		waitScreen(game.screen_worldMap);
	}

	@Test
	public void everyChaptersIntroPlaysToItsEndAndTheLastOneLeadsToTheMenu() {
		start();
		Canvas canvas = new Canvas();
		for (int level = 0; level <= 40; level += 10) {
			game.currentLevel = level;
			game.beginIntro();
			// Drives each intro by hand: nextFrame begins a step, then 300 pgl ticks run before
			// drawing. That is enough for 300 px of movement at the default speed of 1 and for any
			// full fade at 5 a tick.
			while (game.introStep < game.animation.length) {
				game.nextFrame();
				for (int tick = 0; tick < 300; tick++) {
					for (introObject actor : game.introChars) {
						if (actor != null) actor.pgl();
					}
				}
				game.drawIntro(canvas);
			}
			// Every intro must end with the story fully shown.
			assertEquals(255, game.introChars[game.INTRO_STORY].alpha);
		}
		// After chapter 40's intro, a touch on the overview goes to the main menu instead of the
		// world map.
		game.delayScreen(game.screen_overview);
		waitScreen(game.screen_overview);
		touch(10, 10);
		waitScreen(game.screen_mainMenu);
	}
}
