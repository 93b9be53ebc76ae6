package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundControllerTest {
	@Test
	public void aHigherPriorityReplacesTheQueuedCueWhichStaysReadyWhilePlaying() {
		SoundController sound = new SoundController();
		sound.setMode(0);
		AppMidlet.currentTime = 1000;

		sound.setTarget(5, 50);
		sound.setTarget(6, 10);
		assertTrue(sound.isReady(5));
		assertFalse(sound.isReady(6));

		sound.setTarget(7, 90);
		assertFalse(sound.isReady(5));

		sound.update();
		assertTrue(sound.isReady(7));
		AppMidlet.currentTime += SoundController.TONE_TIME;
		assertFalse(sound.isReady(7));
	}
}
