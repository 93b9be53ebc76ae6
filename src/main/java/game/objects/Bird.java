/*
 * Flies a textured bird along a straight or diagonal line over the tile map, restarting from its
 * start point each time it nears the end, and hurts the player on contact. The constructor loads
 * the shared model once, converts tile coordinates to world units at tile centres, and derives a
 * heading and a step per axis from where the two end tiles lie relative to each other. update
 * advances the flap animation and the position, render draws the current frame at that heading,
 * animate checks contact, and setVisible cues a sound when the bird is near.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import model3d.Actor;
import model3d.Stage;

public final class Bird extends Actor {
    
    public Bird(Stage owner, int toX, int toY, int fromX, int fromY, byte speed, int boundAltitude) {
        super(owner);
        
        // model and actions are static, so only the first bird loads them for all birds; a failed
        // load is silently swallowed.
        if (model == null) {
            try {
                Texture tex = new Texture("/res/bird.bmp", true);
                actions = new ActionTable("/res/bird.mtra");
                model = new Figure("/res/bird.mbac");
                model.setTexture(tex);
            } catch (Exception e) { }
        }
        // Tile indices become world units of 1024 per tile plus 512 for the centre, so tile 3
        // gives 3584. The bird starts at the toX/toY tile and heads for the fromX/fromY tile.
        this.fromX = (toX << 10) + 512;
        this.fromY = (toY << 10) + 512;
        this.toX = (fromX << 10) + 512;
        this.toY = (fromY << 10) + 512;
        this.xDir = this.yDir = 0;
        
        // Eight cases set a heading in steps of 512 and a step per axis: 2 on one axis for
        // straight lines, 1 on each axis for diagonals. If both tiles are equal, no case matches,
        // so the bird stays still and faces 0.
        if (this.fromX == this.toX && this.fromY > this.toY) {
            this.direction = 0;
            this.yDir = -2;
        } else {
            if (this.fromX == this.toX && this.fromY < this.toY) {
                this.direction = 2048;
                this.yDir = 2;
            } else {
                if (this.fromX > this.toX && this.fromY == this.toY) {
                    this.direction = 3072;
                    this.xDir = -2;
                } else {
                    if (this.fromX < this.toX && this.fromY == this.toY) {
                        this.direction = 1024;
                        this.xDir = 2;
                    }
                    else if (this.fromX > this.toX && this.fromY > this.toY) {
                        this.direction = 3584;
                        this.xDir = -1;
                        this.yDir = -1;
                    }
                    else if (this.fromX < this.toX && this.fromY > this.toY) {
                        this.direction = 512;
                        this.xDir = 1;
                        this.yDir = -1;
                    }
                    else if (this.fromX > this.toX && this.fromY < this.toY) {
                        this.direction = 2560;
                        this.xDir = -1;
                        this.yDir = 1;
                    }
                    else if (this.fromX < this.toX && this.fromY < this.toY) {
                        this.direction = 1536;
                        this.xDir = 1;
                        this.yDir = 1;
                    }
                }
            }
        }
        
        this.position[0] = this.fromX;
        this.position[1] = this.fromY;
        
        // -1 means fly a fixed height above the starting tile
        if (boundAltitude == -1) {
            this.position[2] = this.owner.map.tiles[toX][toY].getHeight(512, 512) + 1024;
        }
        else {
            this.position[2] = boundAltitude;
        }
        
        this.speed = speed;
    }
    
    @Override
    public final boolean update(int ms, int clock) {
        // Halved elapsed time drives both animation and movement. Example: ms 40 becomes 20; with
        // 30720 frame units, 30720/15000 = 2, so speed 3 advances the frame by 20*2*10*3 = 1200.
        // The quotient is an integer, so fewer than 15000 frame units gives no advance.
        ms = ms >> 1;
        this.frame += ms * (actions.getNumFrames(0)/15000) * 10 * this.speed;
        // Wraps the frame back into the looping range of action 0.
        if (this.frame >= actions.getNumFrames(0)) {
            this.frame %= actions.getNumFrames(0);
        }
        // Example: ms 100 halves to 50, and speed 4 with xDir 2 gives 400, which stays under the
        // clamp below.
        int speedX = ms*this.speed*this.xDir;
        int speedY = ms*this.speed*this.yDir;
        // limit movement to half a tile per step
        if (Math.abs(speedX) > 512) {
            speedX = (speedX > 0) ? 512 : -512;
        }
        if (Math.abs(speedY) > 512) {
            speedY = (speedY > 0) ? 512 : -512;
        }
        this.position[0] += speedX;
        this.position[1] += speedY;
        // back to the start once the end point is reached
        if (Math.abs(this.toX - this.position[0]) <= 512 && Math.abs(this.toY - this.position[1]) <= 512) {
            this.position[0] = this.fromX;
            this.position[1] = this.fromY;
        }
        // Always returns true, because the bird has no end state.
        return true;
    }
    
    @Override
    public final void render(Graphics3D g3d) {
        model.setPosture(actions, 0, this.frame);
        this.setTransform(position[0], position[1], position[2], 0, 0, this.direction, 0);
        g3d.renderFigure(model, 0, 0, this.layout, this.owner.lightEffect);
    }
    
    @Override
    public final void animate(Player actor, int ms) {
        // Contact is a square of ±768, bounds excluded, around the bird on the ground plane. It
        // counts only when the player's height plus 600 reaches the bird's altitude.
        if (actor.position[0] < this.position[0]+768 && actor.position[0] > this.position[0]-768 && actor.position[1] < this.position[1]+768 && actor.position[1] > this.position[1]-768 && actor.position[2]+600 >= this.position[2]) {
            actor.hurt();
        }
    }
    
    @Override
    public final int getRadius() {
        return 3072;
    }
    
    @Override
    public final void setVisible(boolean visible, int[] from) {
        super.setVisible(visible, from);
        // Cues sound 2 when the bird is seen at a squared distance below 4096 and that cue is not
        // already queued or playing.
        if (visible && Stage.distanceSquared(this.position, from) < 4096 && !owner.controller.isPlaying(2)) {
            owner.controller.play(2, 10);
        }
    }
    
    private static Figure model;
    private static ActionTable actions;
    /**
     * Posture time within action 0, kept below its frame count.
     */
    private int frame;
    private int direction;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int xDir;
    private int yDir;
    private byte speed;
}
