/*
 * Shows a progress bar over a filled background, with an optional bottom image, top image and
 * caption. prepare loads the images and sets progress to 0. Each update call then reports the
 * current value to the listener and adds progressStep, until progress passes 100. After that, each
 * update call runs actionId and paint hides the bar. When actionId is -1 the bar stays drawn and
 * nothing is run. The bar sizes are static fields that every constructor call overwrites for the
 * screen size class, so all instances share them.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressScreen extends BaseScreen {
	static int barHeight = 6;

	public static int barBorder = 1;
	
	String bottomImageName;
	String topImageName;
	String caption;
	
	int progressStep;
	
	ScreenListener listener;
	
	int actionId;

	Image bottomImage;
	Image topImage;

	int progress;

	public ProgressScreen(int screenId, ScreenListener listener, int progressStep, String bottomImageName, String topImageName, String caption, int actionId) {
		super(screenId);
		
		// A size class other than 0, 1 or 2 keeps whatever static values were set before.
		switch (AppMidlet.screenSize) {
			case 0: {
				barHeight = 4;
				
				barBorder = 0;
				
			} break;
			
			case 1: {
				barHeight = 6;
				
				barBorder = 1;
				
			} break;
			
			case 2: {
				barHeight = 8;
				
				barBorder = 1;
				
			} break;
		};
		
		this.actionId = actionId;
		
		this.listener = listener;
	
		this.progressStep = progressStep;
		this.bottomImageName = bottomImageName;
		this.topImageName = topImageName;
		
		this.caption = caption;
	}
	
	public final void prepare() {
		bottomImage = null;
		
		if (bottomImageName != null) {
			bottomImage = AppMidlet.loadImage(bottomImageName);
		}

		if (topImageName != null) {
			topImage = AppMidlet.loadImage(topImageName);
		}
	
		progress = 0;
	}
	
	public final void release() {
		bottomImage = null;
		topImage = null;
	}
	
	public final void update(long lastTime, long currentTime) {
		// The listener gets 0 and then each value up to the last one not above 100. With step 30
		// it gets 0, 30, 60 and 90, and progress then stops at 120.
		if (progress <= 100) {
			if (listener != null) {
				listener.onProgress(progress);
			}
			
			progress += progressStep;
		} else {
			if (actionId != -1) {
				AppMidlet.runAction(actionId);
			}
		}
	}
	
	public final Command getLeftCommand() {
		// While an action is pending, the left soft key offers the proceed command instead of the
		// default one.
		if (actionId != -1) {
			return AppMidlet.instance.proceedCommand;
		} else {
			return super.getLeftCommand();
		}
	}
	
	public final void paint(Graphics g) {
		g.setColor(0x2668AB);
		
		g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
		
		AppMidlet.drawBackground(g);

		// barH is the bar height plus both borders plus one, so barHeight 6 and border 1 give 9.
		int barH = barHeight + barBorder * 2 + 1;
		// The caption sits a third of the way down the space above the bar, or below topImage
		// if that image is taller.
		int v = (AppMidlet.viewHeight - barH) / 3;

		if (bottomImage != null) {
			g.drawImage(bottomImage, 0, AppMidlet.viewHeight, Graphics.LEFT|Graphics.BOTTOM);
		}
		
		if (topImage != null) {
			g.drawImage(topImage, AppMidlet.viewWidth >> 1, 0, Graphics.HCENTER|Graphics.TOP);
			
			v = Math.max(v, topImage.getHeight());
		}
	
		if (progress <= 100 || actionId == -1) {
			g.setColor(0x4474CF);
			g.fillRect(1, AppMidlet.viewHeight - 1 - barH, AppMidlet.viewWidth - 2 + 1, barH);
			
			g.setColor(0x2668AB);
			g.drawRect(2, AppMidlet.viewHeight - 1 - barH + 1, AppMidlet.viewWidth - 2 - 2, barH - 3);
	
			g.setColor(0x4372CA);
			g.fillRect(3, AppMidlet.viewHeight - 1 - barH + 2, AppMidlet.viewWidth - 2 - 3, barH - 4);
			
			g.setColor(0xffffff);

			// The fill leaves the outer pixel and the border on each side. On a 176 px view with
			// border 1 that is 171 px, so progress 50 fills 85 px, and anything over 100 is
			// clamped to the full width.
			int fullWidth = AppMidlet.viewWidth - 2 * (1 + barBorder) - 1;
			int width = fullWidth * progress / 100;
			if (width > fullWidth) {
				width = fullWidth;
			}
			g.fillRect(1 + barBorder + 1, AppMidlet.viewHeight - 1 - barH + barBorder + 1, width, barHeight - 1);
		}

		if (caption != null) {
			AppMidlet.drawTextInWidth(g, 0, caption, AppMidlet.viewWidth >> 1, v, AppMidlet.viewWidth, 0xffffff, Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	public final void keyPressed(int code, int rawCode) {
		// Keys do nothing until progress reaches 100. After that, only fire and the left soft key
		// run the action.
		if (progress < 100 || (progress >= 100 && code != AppMidlet.fireKey && code != AppMidlet.leftSoftKey)) {
			return;
		}
		
		if (actionId != -1) {
			AppMidlet.runAction(actionId);
		}
	}
}
