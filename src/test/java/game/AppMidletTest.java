/*
 * Runs the game MIDlet in a headless MicroEmulator on a daemon thread, started once before all
 * tests, and drives it through the static view, stage, controller and state fields of AppMidlet.
 * waitFor polls AppMidlet.state and then asserts it, so each step that follows a key press first
 * waits for the state the press should reach. press holds a key for the given ms between
 * keyPressed and keyReleased. All tests share the one running emulator, which is why the play test
 * begins by waiting for the intro again.
 */
package game;

import static org.junit.Assert.*;

import model3d.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet in MicroEmulator without a window, driven through its canvas as a player would.
 */
public class AppMidletTest {
	/**
	 * Polls every 20 ms for up to 10000 ms; on timeout the assertEquals reports the state actually
	 * reached instead of looping on.
	 */
	private static void waitFor(int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (AppMidlet.state != state && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(state, AppMidlet.state);
	}

	private static void press(int key, int ms) throws InterruptedException {
		AppMidlet.view.keyPressed(key);
		Thread.sleep(ms);
		AppMidlet.view.keyReleased(key);
	}

	@BeforeClass
	public static void start() throws InterruptedException {
		Thread emulator = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "game.AppMidlet" });
			}
		};
		// The daemon flag lets the JVM end after the tests even while the emulator thread is still
		// running.
		emulator.setDaemon(true);
		emulator.start();
		waitFor(AppMidlet.STATE_INTRO);
		AppMidlet.controller.setMode(0);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndBetweenWordsToFitTheWidth() {
		String text = "Roll the marble over the tiles to the finish\nand again";
		// The limit is the width of the first three words, so the first line must break right
		// after them.
		int width = AppMidlet.textWidth(1, "Roll the marble");

		String[] lines = AppMidlet.wrapText(1, text, width);

		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], AppMidlet.textWidth(1, lines[i]) <= width);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals("Roll the marble", lines[0]);
		assertEquals("and again", lines[lines.length - 1]);
		// Joining the lines with single spaces must give back the text with its newline as a
		// space, so no word is lost, repeated or split.
		assertEquals(text.replace('\n', ' '), joined.toString());
	}

	@Test
	public void aTopImageTakesItsHeightOffTheTextBand() {
		ScrollTextScreen plain = new ScrollTextScreen(0, null, null, null, "Title", "Text", 0, null, -1, null, -1, null, null);
		ScrollTextScreen pictured = new ScrollTextScreen(0, null, "line.png", null, "Title", "Text", 0, null, -1, null, -1, null, null);
		plain.prepare();
		pictured.prepare();
		assertEquals(pictured.topImage.getHeight(), plain.viewHeight - pictured.viewHeight);
	}

	@Test
	public void fromTheIntroThroughPlayToTheResultAndBack() throws InterruptedException {
		waitFor(AppMidlet.STATE_INTRO);
		press(AppMidlet.fireKey, 20);
		waitFor(AppMidlet.STATE_PLAY);
		Stage first = AppMidlet.stage;
		int x = first.player.position[0];
		press(AppMidlet.keyRight, 1000);
		// One second on the right key must carry the marble more than half a tile (512 world
		// units) east.
		assertTrue(first.player.position[0] > x + 512);

		AppMidlet.view.hideNotify();
		Thread.sleep(100);
		// The first reading is taken 100 ms after hiding, so the check covers only the 400 ms that
		// follow.
		int time = first.time;
		Thread.sleep(400);
		assertEquals(time, first.time);
		AppMidlet.view.showNotify();
		Thread.sleep(200);
		// After showNotify, 200 ms of play must have added to the stage time again.
		assertTrue(first.time > time);

		// Typing the first cheat code key by key, with no hold time, must end the stage and reach
		// the result state.
		int[] cheat = GameView.cheatCodes[0];
		for (int i = 0; i < cheat.length; i++) {
			press(cheat[i], 0);
		}
		waitFor(AppMidlet.STATE_RESULT);
		press(AppMidlet.fireKey, 20);
		waitFor(AppMidlet.STATE_PLAY);
		// Fire on the result screen starts play on a new Stage object, not the finished one.
		assertNotSame(first, AppMidlet.stage);
		assertTrue(AppMidlet.stage.gameState.running);

		// Exit ends the frame loop: play stands still.
		press(AppMidlet.leftSoftKey, 20);
		// As with hiding, the reading waits 100 ms first, then the time must stay the same for 300
		// ms.
		Thread.sleep(100);
		time = AppMidlet.stage.time;
		Thread.sleep(300);
		assertEquals(time, AppMidlet.stage.time);
	}
}
