/*
 * Checks SoundController's queue at a fixed AppMidlet.currentTime: a lower priority cue leaves the
 * queued one, a higher one replaces it, and an updated cue plays for TONE_TIME ms.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundControllerTest {
	@Test
	public void aHigherPriorityReplacesTheQueuedCueAndACueIsPlayingUntilItsToneEnds() {
		SoundController sound = new SoundController();
		sound.setMode(0);
		AppMidlet.currentTime = 1000;

		sound.play(5, 50);
		sound.play(6, 10);
		assertTrue(sound.isPlaying(5));
		assertFalse(sound.isPlaying(6));

		sound.play(7, 90);
		assertFalse(sound.isPlaying(5));

		sound.update();
		assertTrue(sound.isPlaying(7));
		AppMidlet.currentTime += SoundController.TONE_TIME;
		assertFalse(sound.isPlaying(7));
	}
}
