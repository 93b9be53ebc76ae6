package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import model3d.Accelerometer;
import model3d.Stage;

/**
 * Plays the stage. The held direction key steers the player's marble; with no key held, the tilt
 * of the phone does. The left soft key exits, and a finished stage goes on to the result.
 */
final class PlayScreen extends BaseScreen {
	static final int MESSAGE_TIME = 2000;

	/** push x and y for direction 0 up, 1 right, 2 down, 3 left. */
	private static final int[][] PUSH = { { 0, -1024 }, { 1024, 0 }, { 0, 1024 }, { -1024, 0 } };

	private final Stage stage;
	private final Accelerometer accelerometer = new Accelerometer();
	private final int[] tilt = new int[3];
	private int heldDir = -1;

	PlayScreen(int screenId, Stage stage) {
		super(screenId);
		this.stage = stage;
	}

	public void prepare() {
		reset();
		AppMidlet.view.showMessage(TextResources.strings[5], MESSAGE_TIME);
	}

	public void release() {
		show();
	}

	/**
	 * Pause: the sensor stops and the held key is dropped.
	 */
	public void show() {
		Accelerometer.stop();
		heldDir = -1;
	}

	/**
	 * Resume: the sensor starts again with no key held.
	 */
	public void reset() {
		accelerometer.start();
		heldDir = -1;
	}

	public void update(long lastTime, long currentTime) {
		if (!stage.gameState.running) {
			AppMidlet.runAction(AppMidlet.STATE_RESULT);
			return;
		}

		if (heldDir != -1) {
			stage.player.push(PUSH[heldDir][0], PUSH[heldDir][1], heldDir);
		} else {
			Accelerometer.getReadings(tilt);
			int x = tilt[0], y = tilt[1];
			// Turned a quarter like the keys: the phone's up is the view's right.
			if (AppMidlet.rotated) {
				x = -tilt[1];
				y = tilt[0];
			}
			stage.player.push(Math.max(-1024, Math.min(1024, x)), Math.max(-1024, Math.min(1024, y)), -1);
		}

		stage.update((int)(currentTime - lastTime));

		if (!stage.gameState.running) {
			AppMidlet.view.showMessage(TextResources.strings[6], MESSAGE_TIME);
		}
	}

	public void paint(Graphics g) {
		int w = AppMidlet.viewWidth;
		// The stage draws only its faces and figures, so the ground behind them is cleared here.
		g.setColor(0x000000);
		g.fillRect(0, 0, w, AppMidlet.viewHeight);
		stage.draw(g, w, AppMidlet.viewHeight);

		String[] strings = TextResources.strings;
		AppMidlet.drawText(g, 1, strings[3] + " " + stage.score, 2, 2, 0xffffff, Graphics.LEFT|Graphics.TOP);
		AppMidlet.drawText(g, 1, AppMidlet.formatTime(stage.time), w >> 1, 2, 0xffffff, Graphics.HCENTER|Graphics.TOP);
		AppMidlet.drawText(g, 1, strings[4] + " " + stage.rings, w - 2, 2, 0xffffff, Graphics.RIGHT|Graphics.TOP);
	}

	public void keyPressed(int code, int rawCode) {
		if (code == AppMidlet.leftSoftKey) {
			AppMidlet.runAction(AppMidlet.ACTION_EXIT);
		} else if (direction(code) != -1) {
			heldDir = direction(code);
		}
	}

	public void keyReleased(int code) {
		if (direction(code) == heldDir) {
			heldDir = -1;
		}
	}

	private static int direction(int code) {
		if (code == AppMidlet.keyUp || code == Canvas.KEY_NUM2) {
			return 0;
		}
		if (code == AppMidlet.keyRight || code == Canvas.KEY_NUM6) {
			return 1;
		}
		if (code == AppMidlet.keyDown || code == Canvas.KEY_NUM8) {
			return 2;
		}
		if (code == AppMidlet.keyLeft || code == Canvas.KEY_NUM4) {
			return 3;
		}
		return -1;
	}

	/**
	 * The rows of GameView.cheatCodes: 0 finishes the stage, 1 gives a marble ring bonus and 2 a
	 * speed bonus.
	 */
	public void onAction(int actionId) {
		if (actionId == 0) {
			stage.gameState.finish();
		} else {
			stage.collect(actionId == 1 ? 3 : 1);
		}
		AppMidlet.view.showMessage(TextResources.strings[7 + actionId], MESSAGE_TIME);
	}

	/**
	 * Only the left soft key (exit) acts here.
	 */
	public Command getRightCommand() {
		return null;
	}
}
