/*
 * Gives every screen empty hooks for its life cycle, timing, painting, keys and actions, so a
 * subclass overrides only what it needs, and stores the screenId it is built with.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

class BaseScreen {
    public int screenId;
    
    public BaseScreen(int screenId) {
        this.screenId = screenId;
    }
    
    public void prepare() {
    }
    
    public void release() {
    }
    
    /**
     * ScrollTextScreen treats currentTime - lastTime as the time elapsed since the last call.
     */
    public void update(long lastTime, long currentTime) {
    }
    
    public void paint(Graphics g) {
    }
    
    public void keyPressed(int code, int rawCode) {
    }
    
    public void keyReleased(int code) {
    }

    public void show() {
    }

    public void reset() {
    }
    
    public void onAction(int actionId) {
    }
    
    /**
     * A subclass that leaves either getter alone shows the shared default soft-key command held by
     * the midlet instance.
     */
    public Command getRightCommand() {
    	return AppMidlet.instance.defaultRightCommand;
    }
    
    public Command getLeftCommand() {
    	return AppMidlet.instance.defaultLeftCommand;
    }
}
