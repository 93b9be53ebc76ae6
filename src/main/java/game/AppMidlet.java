package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import model3d.Accelerometer;
import model3d.Stage;

/**
 * The MIDlet: screen metrics, clock, key codes, text drawing, and the flow from loading through
 * the intro text and play to the result. The application properties "Rotated" (true) and
 * "SoftKeyMode" (0, 1 or 2) choose a quarter-turned picture and soft keys taken from Commands.
 */
public final class AppMidlet extends MIDlet implements ScreenListener {
	/** States, each with its screen; also the actions that lead to them. */
	static final int STATE_LOADING = 1, STATE_INTRO = 2, STATE_PLAY = 3, STATE_RESULT = 4;
	static final int ACTION_AGAIN = 5, ACTION_EXIT = 6;

	/** Key codes as MicroEmulator's default device sends them. */
	public static final int leftSoftKey = -6, rightSoftKey = -7, fireKey = -5;
	public static final int keyUp = -1, keyDown = -2, keyLeft = -3, keyRight = -4;

	public static AppMidlet instance;
	public static Display display;
	public static Font[] fonts;

	public static int screenWidth, screenHeight, viewWidth, viewHeight, screenSize;
	public static boolean rotated;
	public static int softKeyMode;

	public static long startTime, currentTime, lastTime;

	public static Image confirmIcon, selectIcon;
	static Image exitIcon;
	public static int softkeyIconHeight;
	public static boolean iconsOnLeft;

	public static int resumeState;
	static int state;

	static GameView view;
	static Stage stage;
	static SoundController controller;

	public Command defaultLeftCommand, defaultRightCommand, proceedCommand;

	public void startApp() {
		if (view != null) {
			view.resume();
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		controller = new SoundController();
		rotated = "true".equals(getAppProperty("Rotated"));
		String mode = getAppProperty("SoftKeyMode");
		if (mode != null) {
			softKeyMode = Integer.parseInt(mode.trim());
		}

		view = new GameView();
		view.setFullScreenMode(true);
		view.updateBufferSize();
		int side = Math.min(screenWidth, screenHeight);
		screenSize = side < 176 ? 0 : (side < 240 ? 1 : 2);
		// A quarter-turned picture puts the view's left edge along the soft keys.
		iconsOnLeft = rotated;
		softkeyIconHeight = 8 + 4 * screenSize;
		confirmIcon = createIcon(0);
		selectIcon = createIcon(1);
		exitIcon = createIcon(2);

		new Thread(view).start();
	}

	public void pauseApp() {
		if (view != null) {
			view.pause();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (view != null) {
			view.stop();
		}
		Accelerometer.stop();
	}

	/**
	 * Loading steps: the texts and the commands named by them, then the stage.
	 */
	public void onProgress(int progress) {
		switch (progress) {
			case 0: {
				TextResources.loadStrings(getClass().getResourceAsStream("/res/strings.dat"));

				// Mode 1 takes OK as the left soft key and BACK as the right one; mode 2 swaps them.
				int leftType = softKeyMode == 2 ? Command.BACK : Command.OK;
				int rightType = softKeyMode == 2 ? Command.OK : Command.BACK;
				defaultLeftCommand = new Command(TextResources.strings[0], leftType, 1);
				defaultRightCommand = new Command(TextResources.strings[1], rightType, 1);
				proceedCommand = new Command(TextResources.strings[2], leftType, 1);
			} break;

			case 25: {
				TextResources.loadPairs(getClass().getResourceAsStream("/res/pairs.dat"));
			} break;

			case 50: {
				loadStage();
			} break;
		}
	}

	public void handleAction(int actionId, int param) {
		runAction(actionId);
	}

	public static void runAction(int actionId) {
		if (actionId == ACTION_EXIT) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} else if (actionId == ACTION_AGAIN) {
			loadStage();
			setState(STATE_PLAY);
		} else {
			setState(actionId);
		}
	}

	/**
	 * Shows the screen of state s. The text screens take the left soft key as exit and the right
	 * soft key or fire as play.
	 */
	public static void setState(int s) {
		state = s;
		String[][] pairs = TextResources.pairs;
		String[] strings = TextResources.strings;

		switch (s) {
			case STATE_LOADING: {
				view.setScreen(new ProgressScreen(s, instance, 25, null, null, null, STATE_INTRO));
			} break;

			case STATE_INTRO: {
				view.setScreen(new ScrollTextScreen(s, instance, null, null, pairs[0][0], pairs[0][1], 0, exitIcon, ACTION_EXIT, confirmIcon, STATE_PLAY, instance.defaultLeftCommand, instance.defaultRightCommand));
			} break;

			case STATE_PLAY: {
				view.setScreen(new PlayScreen(s, stage));
			} break;

			case STATE_RESULT: {
				String text = pairs[1][1] + "\n\n" + strings[3] + " " + stage.score + "\n" + strings[4] + " " + stage.rings + "\n" + strings[10] + " " + formatTime(stage.time);
				view.setScreen(new ScrollTextScreen(s, instance, null, null, pairs[1][0], text, 0, exitIcon, ACTION_EXIT, selectIcon, ACTION_AGAIN, instance.defaultLeftCommand, instance.defaultRightCommand));
			} break;
		}
	}

	private static void loadStage() {
		stage = new Stage(controller);
		try {
			stage.load(AppMidlet.class.getResourceAsStream("/res/level.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the canvas is hidden; the cue in the queue is dropped.
	 */
	public static void suspend() {
		resumeState = state;
		state = 0;
		controller.reset();
	}

	public boolean canResume() {
		return resumeState != 0;
	}

	public void resume(int s) {
		state = s;
		// The time spent hidden does not count as one long frame.
		currentTime = System.currentTimeMillis();
	}

	static String formatTime(int ms) {
		int seconds = ms / 1000;
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	/**
	 * Icon 0 is a tick, 1 an arrow and 2 a cross, drawn in the text colour on a clear ground.
	 */
	private static Image createIcon(int kind) {
		int s = softkeyIconHeight;
		Image image = Image.createImage(s, s);
		Graphics g = image.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, s, s);
		g.setColor(0xffffff);
		for (int i = 0; i < 2; i++) {
			if (kind == 0) {
				g.drawLine(1, s / 2 + i, s / 3, s - 2 + i);
				g.drawLine(s / 3, s - 2 + i, s - 2, 1 + i);
			} else if (kind == 1) {
				g.fillTriangle(s / 4, 1, s / 4, s - 2, s - 2, s / 2);
			} else {
				g.drawLine(1 + i, 1, s - 2 + i, s - 2);
				g.drawLine(s - 2 + i, 1, 1 + i, s - 2);
			}
		}
		int[] rgb = new int[s * s];
		image.getRGB(rgb, 0, s, 0, 0, s, s);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = (rgb[i] & 0xffffff) == 0 ? 0 : 0xff235587;
		}
		return Image.createRGBImage(rgb, s, s, true);
	}

	/**
	 * Returns null when the image is absent from /res/.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (IOException e) {
			return null;
		}
	}

	public static int getFontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static int textWidth(int font, String s) {
		return fonts[font].stringWidth(s);
	}

	/**
	 * Breaks the text at '\n' and between words so each line fits width. A word wider than width
	 * stays whole on a line of its own.
	 */
	public static String[] wrapText(int font, String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = "";
			for (int i = start; i < end; ) {
				int space = text.indexOf(' ', i);
				if (space == -1 || space > end) {
					space = end;
				}
				String word = text.substring(i, space);
				if (line.length() > 0 && textWidth(font, line + " " + word) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
				i = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void drawText(Graphics g, int font, String s, int x, int y, int color, int anchor) {
		g.setFont(fonts[font]);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws s on one line in the text colour, cut short with "..." when wider than width.
	 */
	public static void drawFittedText(Graphics g, int font, String s, int x, int y, int width, int anchor) {
		if (textWidth(font, s) > width) {
			int n = s.length();
			while (n > 0 && textWidth(font, s.substring(0, n) + "...") > width) {
				n--;
			}
			s = s.substring(0, n) + "...";
		}
		drawText(g, font, s, x, y, 0x235587, anchor);
	}

	public static void drawTextInWidth(Graphics g, int font, String s, int x, int y, int width, int color, int anchor) {
		String[] lines = wrapText(font, s, width);
		for (int i = 0; i < lines.length; i++) {
			drawText(g, font, lines[i], x, y + i * getFontHeight(font), color, anchor);
		}
	}

	/**
	 * The thumb's length is the visible share of the content; pos1024 places it from 0 (top) to
	 * 1024 (bottom). An image, when given, is drawn as the thumb.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int contentHeight, int pos1024, int width, int height, Image image) {
		g.setColor(0x4474CF);
		g.fillRect(x, y, width, height);
		int thumb = Math.max(width, Math.min(height, height * height / contentHeight));
		int thumbY = y + (height - thumb) * pos1024 / 1024;
		if (image != null) {
			g.drawImage(image, x, thumbY, Graphics.LEFT|Graphics.TOP);
		} else {
			g.setColor(0xffffff);
			g.fillRect(x, thumbY, width, thumb);
		}
	}

	/**
	 * A light panel inside a thin frame of the screens' blue, for the dark text.
	 */
	public static void drawBackground(Graphics g) {
		g.setColor(0xD1DCFF);
		g.fillRoundRect(2, 2, viewWidth - 4, viewHeight - 4, 8, 8);
	}
}
