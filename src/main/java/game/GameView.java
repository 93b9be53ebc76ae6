/*
 * Runs the game's main loop on a full-screen canvas and routes drawing, key input and soft-key
 * commands to the current BaseScreen. run() loops on its own thread, updating the screen and then
 * painting it each frame. Key and command callbacks, paint and the update step all synchronize on
 * this view, so a screen is never updated, painted and handed a key at the same time. When
 * AppMidlet.rotated is set, frames are drawn into a back buffer in view coordinates and copied
 * turned a quarter turn, and direction keys are remapped to match. pause() and resume(), driven by
 * hideNotify and showNotify, park and wake the loop through a separate lock.
 */
package game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameView extends GameCanvas implements Runnable, CommandListener { 
	/**
	 * Key sequences checked by keyPressed; pressing every key of row i in order calls
	 * screen.onAction(i). Only the first row whose first key matches is followed, so rows need
	 * different first keys.
	 */
	public static final int[][] cheatCodes = new int[][] {
		{ Canvas.KEY_STAR, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_POUND },
		{ Canvas.KEY_POUND, Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_STAR },
		{ Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_POUND }
	};

	private BaseScreen       screen;
	private Image            backBuffer;
	/**
	 * needsInit makes the first paint size the buffer and create the fonts; active false makes
	 * run() wait on lock; stop() clears looping to end run().
	 */
	private boolean          needsInit, active = true, paused = false, looping, clearPending = false;
	private int              lastKey;
	/**
	 * Frame time in ms until which the message box is drawn; -1 means no message.
	 */
	private long             messageUntil;
	/**
	 * Starting at -10000 makes the first frame pass the 5000 ms test and turn the backlight on at
	 * once.
	 */
	private long             lastFpsTime, lastLightTime = -10000;
	private int              frameCount = 0;
	private String[]         messageLines;
	/**
	 * Monitor run() waits on while inactive; pause() and resume() change active under it and
	 * notify it.
	 */
	private final Object     lock = new Object();

	Command leftCommand, rightCommand;

	Graphics gameGraphics;
	/**
	 * Row of cheatCodes being followed (cheatMatch, -1 for none) and how many of its keys have
	 * matched so far (cheatIndex).
	 */
	int cheatIndex = 0;
	int cheatMatch = -1;

	public GameView() {
		super(false);
		screen      = null;
		needsInit   = true; 
		looping     = true;
		lastKey     = Integer.MAX_VALUE;
		messageUntil= -1;
		messageLines= null;
	}

	/**
	 * The view swaps width and height when rotated, so the back buffer, screenHeight wide and
	 * screenWidth tall, matches the view in that case: a 240x320 screen gives a 320x240 buffer.
	 */
	public final void updateBufferSize() {
		AppMidlet.screenWidth = this.getWidth(); 
		AppMidlet.screenHeight = this.getHeight();
		AppMidlet.viewWidth  = AppMidlet.rotated ? AppMidlet.screenHeight : AppMidlet.screenWidth;
		AppMidlet.viewHeight = AppMidlet.rotated ? AppMidlet.screenWidth  : AppMidlet.screenHeight;

		backBuffer = Image.createImage(AppMidlet.screenHeight, AppMidlet.screenWidth);
	}
	
	public final void paint(Graphics g) {
		synchronized (this) {
			// Deferred to the first paint, when the canvas size is known; font slots 0 and 1 are
			// filled here.
			if(needsInit) {
				updateBufferSize();
				AppMidlet.fonts = new Font[2];

				AppMidlet.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
				AppMidlet.fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

				needsInit = false;
			}

			// Exceptions while drawing are dropped so one bad frame does not stop the loop or the
			// UI thread.
			try{
			Graphics g2D = g;
			// When rotated, drawing goes to the back buffer; with no buffer yet the frame is
			// skipped.
			if(AppMidlet.rotated) {
				if(backBuffer == null)
					return;
				g2D = backBuffer.getGraphics();
			}

			if(clearPending){
				clearPending = false;
				g2D.setColor(0x00FFFFFF);
				g2D.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
			}
			else {
				if(screen != null){				
					g2D.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
					screen.paint(g2D);
				}
				else {
					g2D.setColor(0x00474747);
					g2D.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
				}
				drawMessage(g2D, AppMidlet.currentTime);
			}

			if(AppMidlet.rotated) {
				g2D.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
				// Copies the buffer rotated 270 degrees onto the real screen, so the viewWidth x
				// viewHeight picture fills screenWidth x screenHeight.
				g.drawRegion(backBuffer, 0, 0, AppMidlet.screenHeight, AppMidlet.screenWidth, Sprite.TRANS_ROT270, 0, 0, Graphics.LEFT|Graphics.TOP);
			}
			}catch(Exception ex){}
		}
	}
	
	/**
	 * Sets up the canvas, then until stop() repeats update, paint and flush while active and waits
	 * on lock while paused. update gets the previous and current frame times, so a screen can take
	 * its step from their difference.
	 */
	public final void run() {
		AppMidlet.startTime = AppMidlet.currentTime = System.currentTimeMillis();
		lastFpsTime = AppMidlet.currentTime;
		frameCount  = 0;
		
		AppMidlet.setState(1);
		this.setFullScreenMode(true);
		updateBufferSize();
		AppMidlet.display.setCurrent(this);
		this.setCommandListener(this);

		gameGraphics = getGraphics();

		while(looping) {
			if(active) {	
				// compute current time and delta

				AppMidlet.lastTime = AppMidlet.currentTime;
				AppMidlet.currentTime  = System.currentTimeMillis();
				
				// keep the backlight on
				if ((AppMidlet.currentTime - lastLightTime) > 5000) {
				    lastLightTime = AppMidlet.currentTime;
					// Light 0 at level 100 keeps the display lit; refreshing every 5 s stops it
					// dimming.
					DeviceControl.setLights(0, 100);
				}
			
				// update & draw

				if (screen != null) {
				    synchronized (this) {
				    	try {
				    		// An exception from update is printed and the loop goes on to the next
				    		// frame.
				    		screen.update(AppMidlet.lastTime, AppMidlet.currentTime);
				    	} 
				    	catch (Exception ex) {
				    		ex.printStackTrace();
				    	}
				    }
				}

				if(screen != null)
				{
					paint(gameGraphics);
					// The frame is drawn into the GameCanvas buffer and shown by flushGraphics;
					// the 1 ms sleep lets other threads run.
					flushGraphics();

					try {
						Thread.sleep(1);
					} 
					catch(InterruptedException ex){}
				}

				// frame counter, reset every 5 seconds

				frameCount++;
				if (AppMidlet.currentTime - lastFpsTime > 5000) {
					lastFpsTime = AppMidlet.currentTime;
					frameCount  = 0;
				}
			}else {
				synchronized (lock) {
					try {
						// Checked again under the lock, so a resume that came first is not missed.
						if (!active) lock.wait();
					} 
					catch(InterruptedException e) {
					}
				}
			}
		}
	}
	
	/**
	 * A press that breaks a sequence resets the match and is not retried as the start of another
	 * row: STAR, NUM8, NUM1 drops row 0 at NUM1 without starting row 2. The key then goes to the
	 * screen, remapped, along with its raw code.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (this) {  
			//Cheat code checking
			if(cheatMatch == -1)
			{
				for(int i = 0; i < cheatCodes.length; i++) {
					if(cheatCodes[i][0] == keyCode) {
						cheatMatch = i;
						cheatIndex = 0;
						break;
					}
				}
			}

			if(cheatMatch != -1) {
				if(cheatIndex >= cheatCodes[cheatMatch].length || keyCode != cheatCodes[cheatMatch][cheatIndex])
				{				
					cheatIndex = 0;					
					cheatMatch = -1;
				}
				else
				{
					cheatIndex++;
					if(cheatIndex == cheatCodes[cheatMatch].length)
					{
						if(screen != null)
							screen.onAction(cheatMatch);

						cheatIndex = 0;
						cheatMatch = -1;
					}
				}				
			}

			lastKey = remapKey(keyCode);
		    if (screen != null) screen.keyPressed(lastKey, keyCode);
		}
	}
	
	protected final void keyReleased(int keyCode) {
		synchronized (this) {  
			lastKey = remapKey(keyCode);

		    if (screen != null) 
		    	screen.keyReleased(lastKey);
		}
	}
	
	protected final void keyRepeated(int keyCode) {
		synchronized (this) {  
			lastKey = remapKey(keyCode);
		}
	}

	/**
	 * When rotated, turns direction keys a quarter turn: NUM2 becomes NUM6, NUM4 NUM2, NUM8 NUM4,
	 * NUM6 NUM8, and AppMidlet's up, left, down, right codes become right, up, left, down.
	 * Everything else passes through unchanged.
	 */
	private static int remapKey(int keyCode) {
		if(AppMidlet.rotated)
		{
			if(keyCode == Canvas.KEY_NUM2)
				return Canvas.KEY_NUM6;
			if(keyCode == Canvas.KEY_NUM4)
				return Canvas.KEY_NUM2;
			if(keyCode == Canvas.KEY_NUM8)
				return Canvas.KEY_NUM4;
			if(keyCode == Canvas.KEY_NUM6)
				return Canvas.KEY_NUM8;
			if(keyCode == AppMidlet.keyUp)
				return AppMidlet.keyRight;
			if(keyCode == AppMidlet.keyLeft)
				return AppMidlet.keyUp;
			if(keyCode == AppMidlet.keyDown)
				return AppMidlet.keyLeft;
			if(keyCode == AppMidlet.keyRight)
				return AppMidlet.keyDown;
		}

		return keyCode;
	}

	/**
	 * softKeyMode 1 treats an OK command as the left soft key and BACK as the right, mode 2 swaps
	 * them, other modes send nothing. STOP ends the MIDlet even with no screen set.
	 */
	public final void commandAction(Command c, Displayable d) {
		synchronized (this) {
			if(screen != null) {
				if(AppMidlet.softKeyMode == 1){
					if(c.getCommandType() == Command.OK)
						screen.keyPressed(remapKey(AppMidlet.leftSoftKey), AppMidlet.leftSoftKey);
					if(c.getCommandType() == Command.BACK)
						screen.keyPressed(remapKey(AppMidlet.rightSoftKey), AppMidlet.rightSoftKey);
				}
				else if(AppMidlet.softKeyMode == 2){
					if(c.getCommandType() == Command.OK)
						screen.keyPressed(remapKey(AppMidlet.rightSoftKey), AppMidlet.rightSoftKey);
					if(c.getCommandType() == Command.BACK)
						screen.keyPressed(remapKey(AppMidlet.leftSoftKey), AppMidlet.leftSoftKey);
				}
			}

			if(c.getCommandType() == Command.STOP) {
				AppMidlet.instance.notifyDestroyed();
			}
		}
	}

	/**
	 * Only the first pause after a resume calls screen.show() and AppMidlet.suspend(); active is
	 * cleared every time, and the loop waits at its next pass.
	 */
	public final void pause() {
	    synchronized (lock) {
			if(!paused) {
				paused = true;

				if(screen != null)
					screen.show();
					
				AppMidlet.suspend();
			}
			active = false;
			lock.notifyAll();
		}
	}
	
	/**
	 * Undoes one pause: resets the screen and restores AppMidlet.resumeState if canResume allows.
	 * Notifying wakes run() from lock.wait(), and resetting lastLightTime turns the backlight on
	 * in the first frame.
	 */
	public final void resume() {
	    synchronized (lock) {	   
			if(paused) {
				paused = false;

				if(screen != null)
					screen.reset();

				if(AppMidlet.instance.canResume())
					AppMidlet.instance.resume(AppMidlet.resumeState);
			}
			active = true;
			lastLightTime = -10000;
	        lock.notifyAll();
		}
	}
	
	protected final void hideNotify() {
	    pause();
	}
	
	protected final void showNotify() {
	    resume();
	}

	/**
	 * Null is ignored. The old screen is released and the field cleared before System.gc(), so its
	 * memory can be reclaimed before s.prepare() allocates; meanwhile run() skips update and
	 * paint. In a soft-key mode the old commands are swapped for s's own. An exception here is
	 * dropped and s is still made current.
	 */
	public final void setScreen(BaseScreen s) {
		if(s == null) return;

		if(screen != null) screen.release();
		screen = null;
		System.gc();

		try{
			if(s != null) {
				s.prepare();
				
				if(AppMidlet.softKeyMode != 0) {
					if(leftCommand != null){
						removeCommand(leftCommand);
					}
					if(rightCommand != null){
						removeCommand(rightCommand);
					}
				}

				if(AppMidlet.softKeyMode != 0){
					leftCommand = s.getLeftCommand();
					rightCommand = s.getRightCommand();	

					if(leftCommand != null){
						addCommand(leftCommand);
					}
					if(rightCommand != null){
						addCommand(rightCommand);
					}
				}
			}
		}catch(Exception ex){}

		screen = s;
	}

	public final void stop() {
		looping = false;
	}

	/**
	 * Replaces any message still showing; lines are wrapped with font 1 to the view width less the
	 * box's 4 pixels of border.
	 */
	public final synchronized void showMessage(String msg, long time) {
		messageUntil = AppMidlet.currentTime+time;

		messageLines = AppMidlet.wrapText(1, msg, AppMidlet.viewWidth - 4);
	}
	
	private synchronized void drawMessage(Graphics g, long ct) {
		if(messageUntil > 0 && 
		   ct < messageUntil && 
		   messageLines != null && 
		   messageLines.length > 0) 
			drawMessageBox(g);
	}
	
	/**
	 * Box height is lines*(fontHeight+lineGap)+4: two lines of a 12-pixel font with lineGap 2 give
	 * 32. A single line that fits narrows the box to its width + 4, centred: view 176 and text 100
	 * give mw 104, mx 36. Otherwise the box is viewWidth + 4 wide and starts at -2.
	 */
	private void drawMessageBox(Graphics g) {
		int lineGap = ScrollTextScreen.lineGap;
		int my = lineGap;
		int mh = messageLines.length*(AppMidlet.getFontHeight(1)+lineGap) + 4;
		int mw, mx;
		int textWidth = AppMidlet.viewWidth;
		if(messageLines.length == 1)
		{
			int w = AppMidlet.textWidth(1, messageLines[0]);
			if(w <= AppMidlet.viewWidth - 4)
				textWidth = w;
		}
		mw = textWidth + 4;
		mx = (AppMidlet.viewWidth-mw) >> 1;

		// outside border
		g.setColor(0x004474CF);
		g.fillRoundRect(mx, my, mw, mh, 3, 3);
		g.setColor(0x002668AB);
		g.drawRect(mx+1, my+1, mw-3, mh-3);
		g.setColor(0x004372CA);
		g.fillRect(mx+2, my+2, mw-4, mh-4);

		my+=3;
		mx+=2;
		int fontId = 1;

		// Clips to the inner band so lines overflowing the box are cut; the test below skips lines
		// wholly outside it.
		g.setClip(0, my, AppMidlet.viewWidth, mh-4);

		g.setColor(0x00D1DCFF);

		for(int i = 0; i < messageLines.length; i++) {
			int yPos = my + i*(AppMidlet.getFontHeight(fontId)+lineGap);
			if(yPos+(AppMidlet.getFontHeight(fontId)+lineGap) >= my && 
			   yPos-(AppMidlet.getFontHeight(fontId)+lineGap) <= my + (mh - 4)) {
				AppMidlet.drawText(g, fontId, messageLines[i], mx + textWidth/2, yPos, 0x00D1DCFF, Graphics.HCENTER|Graphics.TOP); 
			}
		}

		g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
	}
}
