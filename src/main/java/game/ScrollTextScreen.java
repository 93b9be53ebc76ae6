/*
 * Shows a title and word-wrapped text in a band that scrolls while up or down (or 2 or 8) is held,
 * with an optional top image, background, soft-key icons and progress bar. prepare must run before
 * update or paint. It wraps the text, loads the images and works out the widths and heights that
 * update uses to clamp scrollOffset and paint uses to place the lines and scroll bar. keyPressed
 * sets the held-key flags through startScroll and keyReleased clears them, while update turns the
 * flags into movement. The icon actions reach the listener only once progress is done or when no
 * progress is shown.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTextScreen extends BaseScreen {
	static int scrollSpeed = 200;
	
	/**
	 * Index 0 means up is held and index 1 means down is held. startScroll sets them, and
	 * keyReleased, prepare and reset clear them.
	 */
	private boolean[] scrollKeys = new boolean[2];
	
	public static int margin = 4;
	
	public static int lineGap = 2;
	
	public static int scrollBarWidth = 6;
	
	static int progressBarHeight = 6;
	
	public static int borderWidth = 1;
	
	String topImageName;
	String backgroundName;
	String title;
	String[] lines;
	ScreenListener listener;
	Image leftIcon;
	Image rightIcon;
	int leftActionId;
	int rightActionId;
	Command leftCommand;
	Command rightCommand;
	
	String text;
	int viewWidth;
	int textWidth;
	int contentHeight;
	int viewHeight;
	int visibleHeight;
	
	int progressStep;
	
	/**
	 * Taken from the text band height only when it is positive and smaller than the band; -1
	 * leaves the band unchanged.
	 */
	int fixedHeight = -1;
	
	Image topImage;
	Image lineImage;
	Image background;
	
	/**
	 * Pixels the text has moved up. update keeps it between 0 and contentHeight minus
	 * visibleHeight.
	 */
	int scrollOffset;
	
	int progress;

	public ScrollTextScreen(int screenId, ScreenListener listener, String topImageName, String backgroundName, String title, String text, int progressStep, Image leftIcon, int leftActionId, Image rightIcon, int rightActionId, Command leftCommand, Command rightCommand) {
		super(screenId);
		
		// metrics depend on the screen size class
		switch (AppMidlet.screenSize) {
			case 0: {
				borderWidth = 0;
				
				margin = 1;
				
				scrollBarWidth = 2;
				
				scrollSpeed = 100;
				lineGap = 0;
				
				progressBarHeight = 4;
				
			} break;
			
			case 1: {
				borderWidth = 1;
				
				margin = 2;
				
				scrollBarWidth = 6;
				
				scrollSpeed = 200;
				lineGap = 0;
				
				progressBarHeight = 6;
				
			} break;
			
			case 2: {
				borderWidth = 1;
				
				margin = 3;
				
				scrollBarWidth = 8;
				
				scrollSpeed = 300;
				lineGap = 0;
				
				progressBarHeight = 8;
				
			} break;
		};
		
		this.listener = listener;
		
		this.topImageName = topImageName;
		this.backgroundName = backgroundName;
		this.title = title;
		this.text = text;
			
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.leftActionId = leftActionId;
		this.rightActionId = rightActionId;
		
		this.progressStep = progressStep;

		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
	}
	
	/**
	 * The new text is wrapped only on the next prepare, so paint keeps the old lines until then.
	 */
	public final void setText(String text) {
		this.text = text;
	}
	
	private void layoutLines() {
		// The text is wrapped in font 1 to textWidth, and each line takes the font height plus
		// lineGap. Ten lines of a 14 px font with gap 0 give contentHeight 140.
		lines = AppMidlet.wrapText(1, text, textWidth);
		contentHeight = lines.length * (AppMidlet.getFontHeight(1) + lineGap);
	}

	public final Command getRightCommand() {
		return rightCommand;
	}
	
	public final Command getLeftCommand() {
		return leftCommand;
	}

	public final void prepare() {
		// Room is left for three margins and the scroll bar. For example, a 176 px screen with
		// margin 2 and scrollBarWidth 6 gives viewWidth 164 and textWidth 160.
		viewWidth = AppMidlet.viewWidth - 3 * margin - scrollBarWidth;
		
		textWidth = viewWidth - 2 * margin;
		
		layoutLines();
	
		int i;
		
		for (i = 0; i < 2; i++) {
			scrollKeys[i] = false;
		}

		progress = 0;
		
		topImage = null;
		
		if (topImageName != null) {
			topImage = AppMidlet.loadImage(topImageName);
		}

		background = null;
		
		if (backgroundName != null) {
			background = AppMidlet.loadImage(backgroundName);
		}

		scrollOffset = 0;

		lineImage = AppMidlet.loadImage("line.png");
		
		int titleHeight;
		
		// Font 0 is the one paint uses for the title.
		if (title != null) {
			// With a 12 px title font and margin 2, the title takes 14 px from the screen height.
			titleHeight = AppMidlet.getFontHeight(0) + margin;
		} else {
			titleHeight = margin;
		}
		
		viewHeight = AppMidlet.viewHeight - titleHeight;
				
		// The icon height is subtracted only when at least one icon is set; the top image height
		// always, since paint moves the text down by it.
		if (leftIcon != null || rightIcon != null) {
			viewHeight -= (AppMidlet.softkeyIconHeight + margin);
		}
			
		if (topImage != null) {
			viewHeight -= topImage.getHeight();
		}
			
		if (fixedHeight > 0 && fixedHeight < viewHeight) {
			viewHeight -= fixedHeight;
		}

		// visibleHeight is the band inside the top and bottom margins. It is taken before
		// viewHeight is clamped, so on a very small screen both end up as 1.
		visibleHeight = viewHeight - 2 * margin;
		
		if (viewHeight < 0) {
			viewHeight = 1;
		}
		
		if (visibleHeight < 0) {
			visibleHeight = 1;
		}
	}
	
	public final void release() {
		topImage = null;
		background = null;
		lineImage = null;
	}
	
	public final void update(long lastTime, long currentTime) {
		// A zero or negative interval moves nothing, but the progress step below still runs.
		int elapsed = (int)(currentTime - lastTime);
		
		if (elapsed > 0) {
			// When the text fits, maxScroll is 0, so the offset is held at 0.
			int maxScroll = contentHeight - visibleHeight;
			if (maxScroll < 0) {
				maxScroll = 0;
			}
	
			if (scrollKeys[0]) {
				// scrollSpeed is per 1000 time units. With speed 200, an elapsed of 50 moves 10
				// px, and an elapsed under 5 still moves 1.
				int v = scrollSpeed * elapsed / 1000;
				
				if (v <= 0) {
					v = 1;
				}
				
				scrollOffset -= v;
			}
			// If both keys are held, the same distance is subtracted and then added, so they
			// cancel within one call.
			if (scrollKeys[1]) {
				int v = scrollSpeed * elapsed / 1000;
				
				if (v <= 0) {
					v = 1;
				}
				
				scrollOffset += v;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			if (scrollOffset > maxScroll) {
				scrollOffset = maxScroll;
			}
		}
			
		// Progress moves only when progressStep is positive, and it stops once it passes 100.
		if (progressStep > 0 && progress <= 100) {
			if (listener != null) {
				listener.onProgress(progress);
			}
			
			progress += progressStep;
		}
	}
	
	public final void paint(Graphics g) {
		g.setColor(0x2668AB);
		
		g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
		
		AppMidlet.drawBackground(g);
		
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP);
		}
		
		int offsetY = 0;
		
		if (topImage != null) {
			offsetY = topImage.getHeight();
			
			g.drawImage(topImage, AppMidlet.viewWidth >> 1, 0, Graphics.HCENTER|Graphics.TOP);
		} else {
			offsetY += margin;
		}
		
		if (title != null) {
			AppMidlet.drawFittedText(g, 0, title, AppMidlet.viewWidth >> 1, offsetY, AppMidlet.viewWidth - margin * 2, Graphics.HCENTER|Graphics.TOP);
			
			offsetY += AppMidlet.getFontHeight(0);
		}
		
		offsetY += margin;

		int viewW = viewWidth;
		
		// When the text fits, no scroll bar is drawn, so the divider lines span the full width
		// less two margins.
		if (contentHeight < visibleHeight) {
			viewW = AppMidlet.viewWidth - 2 * margin;
		}

		if (lineImage != null) {
			// Copies the middle viewW pixels of line.png as one divider above the band and one
			// viewHeight below it.
			g.drawRegion(lineImage, (lineImage.getWidth() - viewW) >> 1, 0, viewW, lineImage.getHeight(), 0, margin, offsetY, Graphics.LEFT|Graphics.TOP);
			g.drawRegion(lineImage, (lineImage.getWidth() - viewW) >> 1, 0, viewW, lineImage.getHeight(), 0, margin, offsetY + viewHeight, Graphics.LEFT|Graphics.TOP);
		}
		
		g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
		
		offsetY += margin;

		// Lines are clipped to the band, so a line that is only partly inside is cut at the band's
		// edges.
		g.setClip(0, offsetY, AppMidlet.viewWidth, visibleHeight);
		
		int offsetX = 2 * margin;
		
		// Short text is centred vertically and shifted right by half the scroll bar's share. With
		// margin 2 and bar width 6 the shift is 4 px, and with visibleHeight 100 and contentHeight
		// 40 the text moves down 30 px.
		if (contentHeight < visibleHeight) {
			offsetX += (margin + scrollBarWidth) / 2;
			
			offsetY += (visibleHeight - contentHeight) >> 1;
		}
		
		for (int i = 0; i < lines.length; i++) {
			// lineY is the line top on screen. A line is drawn when it lies within one line pitch
			// of the band.
			int lineY = offsetY + i * (AppMidlet.getFontHeight(1) + lineGap) - scrollOffset;
			// draw only lines that overlap the visible area
			if (lineY + (AppMidlet.getFontHeight(1) + lineGap) >= offsetY && 
				lineY - (AppMidlet.getFontHeight(1) + lineGap) <= offsetY + visibleHeight) {
				// Each line is centred on the middle of the text column, one pixel right of and
				// one pixel below its computed spot.
				AppMidlet.drawText(g, 1, lines[i], offsetX + textWidth / 2 + 1, lineY + 1, 0x235587, Graphics.HCENTER|Graphics.TOP);
			}
		}
	
		// The full clip is restored so the scroll bar, progress bar and icons can draw outside the
		// band.
		g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
		
		int maxScroll = contentHeight - visibleHeight;
		if (maxScroll < 0) {
			maxScroll = 0;
		}
		
		if (contentHeight >= visibleHeight) {
			// The x sits just right of the text column, and the y takes the inner margin back off
			// so the bar lines up with the top divider. The position is on a 0 to 1024 scale, so
			// offset 30 of maxScroll 120 gives 256.
			AppMidlet.drawScrollBar(g, 
				2 * margin + viewWidth, 
				offsetY - margin, 
				contentHeight, 
				(maxScroll > 0) ? scrollOffset * 1024 / maxScroll : 0, 
				scrollBarWidth, 
				viewHeight, 
				null);
		}
		
		if (progressStep > 0) {
			// With progressBarHeight 6 and borderWidth 1, the bar is 9 px tall.
			int barH = progressBarHeight + borderWidth * 2 + 1;
			
			// Once progress passes 100 the bar is no longer drawn, and the icons below are drawn
			// instead.
			if (progress <= 100) {
				g.setColor(0x4474CF);
				g.fillRoundRect(1, AppMidlet.viewHeight - 1 - barH, AppMidlet.viewWidth - 2 + 1, barH, 3, 3);
				
				g.setColor(0x2668AB);
				g.drawRect(2, AppMidlet.viewHeight - 1 - barH + 1, AppMidlet.viewWidth - 2 - 2, barH - 3);
				
				g.setColor(0x4372CA);
				g.fillRect(3, AppMidlet.viewHeight - 1 - barH + 2, AppMidlet.viewWidth - 2 - 3, barH - 4);
				
				g.setColor(0xffffff);
				
				int fullWidth = AppMidlet.viewWidth - 2 * (1 + borderWidth) - 1;
				// Progress 50 on a 176 px view with border 1 fills 85 of 171 px, and the clamp
				// covers values between 100 and 100 plus the step.
				int width = fullWidth * progress / 100;
				if (width > fullWidth) {
					width = fullWidth;
				}
				g.fillRect(1 + borderWidth + 1, AppMidlet.viewHeight - 1 - barH + borderWidth + 1, width, progressBarHeight - 1);
			}
		}

		if (progressStep <= 0 || (progressStep > 0 && progress > 100)) {
			// With iconsOnLeft, both icons sit at the left edge: the left icon at mid-height and
			// the right icon at the bottom. Otherwise the left icon is bottom-centre and the right
			// icon bottom-right.
			if (AppMidlet.iconsOnLeft) {
				if (leftIcon != null) {
					g.drawImage(leftIcon, margin, AppMidlet.viewHeight >> 1, Graphics.LEFT|Graphics.VCENTER);
				}
				
				if (rightIcon != null) {
					g.drawImage(rightIcon, margin, AppMidlet.viewHeight - margin, Graphics.LEFT|Graphics.BOTTOM);
				}
			} else {
				if (leftIcon != null) {
					g.drawImage(leftIcon, AppMidlet.viewWidth >> 1, AppMidlet.viewHeight - margin, Graphics.HCENTER|Graphics.BOTTOM);
				}
				
				if (rightIcon != null) {
					g.drawImage(rightIcon, AppMidlet.viewWidth - margin, AppMidlet.viewHeight - margin, Graphics.RIGHT|Graphics.BOTTOM);
				}
			}
		}
	}
	
	public final void keyPressed(int code, int rawCode) {
		// The scroll flags are set before the progress check, so the text can scroll while
		// progress is still running.
		startScroll(code);
		
		if (progressStep <= 0 || (progressStep > 0 && progress >= 100)) {
			if (code == AppMidlet.leftSoftKey) {
				// A soft key acts only when its icon is set, its action id is not -1 and differs
				// from AppMidlet.leftSoftKey, and a listener exists. Each call here passes 0 as
				// the second argument.
				if (leftIcon != null && leftActionId != -1 && leftActionId != AppMidlet.leftSoftKey && listener != null) {
					listener.handleAction(leftActionId, 0);
				}
			} 
			else if (code == AppMidlet.rightSoftKey) {
				if (rightIcon != null && rightActionId != -1 && rightActionId != AppMidlet.leftSoftKey && listener != null) {
					listener.handleAction(rightActionId, 0);
				}
			}
			else if (code == AppMidlet.fireKey && 
			(rightIcon == AppMidlet.confirmIcon || rightIcon == AppMidlet.selectIcon) && rightActionId != -1 && rightActionId != AppMidlet.leftSoftKey && listener != null) {
				listener.handleAction(rightActionId, 0);
			}
		}
	}
	
	/**
	 * Key 2 acts as an alias for up and 8 for down. Release always clears the flag, even when
	 * scrolling never started.
	 */
	public final void keyReleased(int code) {
		if (code == Canvas.KEY_NUM2 || code == AppMidlet.keyUp) {
            scrollKeys[0] = false;
		} 
		else if (code == Canvas.KEY_NUM8 || code == AppMidlet.keyDown) {
			scrollKeys[1] = false;
		}
	}
	
	private void startScroll(int code) {
		// The flags are set only when the text is taller than the band, so text that fits never
		// scrolls.
		if (contentHeight > visibleHeight) {
			if (code == Canvas.KEY_NUM2 || code == AppMidlet.keyUp) {
	            scrollKeys[0] = true;
			} 
			else if (code == Canvas.KEY_NUM8 || code == AppMidlet.keyDown) {
				scrollKeys[1] = true;
			}
		}
	}

	/**
	 * Clears both held-key flags so that no scrolling carries on after a reset.
	 */
	public final void reset() {
		int i;
		
		for (i = 0; i < 2; i++) {
			scrollKeys[i] = false;
		}
	}
}
