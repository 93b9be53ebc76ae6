package game;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

import model3d.Controller;

/**
 * The game's sound cues, played as short tones (there is no sound data). One cue waits in the
 * queue; update() starts it and counts it as playing for TONE_TIME ms of the frame clock.
 */
final class SoundController implements Controller {
	static final int TONE_TIME = 150;

	private int queued = -1, queuedPriority, playing = -1;
	private long playingUntil;
	private boolean on = true;
	private int volume = 100;

	public void reset() {
		queued = -1;
		playing = -1;
	}

	/**
	 * Mode 0 silences the tones; the cues still run through the queue.
	 */
	public void setMode(int mode) {
		on = mode != 0;
	}

	public void setLevel(int level) {
		volume = level;
	}

	public boolean isPlaying(int cue) {
		return cue == queued || (cue == playing && AppMidlet.currentTime < playingUntil);
	}

	/**
	 * Queues cue unless a cue of the same or a higher priority is already waiting.
	 */
	public void play(int cue, int priority) {
		if (queued == -1 || priority > queuedPriority) {
			queued = cue;
			queuedPriority = priority;
		}
	}

	public void update() {
		if (queued == -1) {
			return;
		}
		if (on) {
			try {
				Manager.playTone(60 + queued, TONE_TIME, volume);
			} catch (MediaException e) {
				// no audio device
			}
		}
		playing = queued;
		playingUntil = AppMidlet.currentTime + TONE_TIME;
		queued = -1;
	}
}
