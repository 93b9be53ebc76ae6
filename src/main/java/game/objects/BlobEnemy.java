/*
 * Moves a blob along a looping list of waypoints given in world coordinates, pausing at each, and
 * stuns the player on contact. The behavior byte chooses between a patrolling blob and a chasing
 * one. A chasing blob is drawn at a set scale and stuns with a different value; after its single
 * hit it shows a red spot for a while, and then update returns false. update drives animation,
 * movement and timers, and render picks posture and figure from the direction and hit state that
 * update and animate leave behind. animate sets hit and zeroes waitTimer, which update then reuses
 * as the countdown after the hit.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import model3d.Actor;
import model3d.Stage;

public final class BlobEnemy extends Actor {

    public BlobEnemy(Stage owner, int[][] waypoints, byte speed, byte behavior) {
        super(owner);
        
        // The shared figures load only once; redSpot loads only when the first chasing blob is
        // built.
        if (model == null) {
            try {
                Texture tex = new Texture("/res/blob.bmp", true);
                actions = new ActionTable("/res/blob.mtra");
                model = new Figure("/res/blob.mbac");
                model.setTexture(tex);
            } catch (Exception e) { }
        }
        
        if (behavior == 1) {
            if (redSpot == null) {
                try {
                    redSpot = new Figure("/res/redspot.mbac");
                } catch (Exception e) { }
            }
        }
        
        // Waypoints are already in world units, and shifting by 10 gives the tile used for ground
        // height. Movement starts toward waypoint 1, so the list needs at least two entries.
        this.position[0] = waypoints[0][0];
        this.position[1] = waypoints[0][1];
        this.position[2] = this.owner.map.tiles[waypoints[0][0]>>10][waypoints[0][1]>>10].getHeight(512, 512);
        this.speed = speed;
        this.waypointIndex = 1;
        this.waypoints = waypoints;
        this.hit = false;
        this.direction = 0;
        this.waitTimer = 0;
        
        if (behavior == 1) {
            this.chasing = true;
            this.scale = 2048;
        } else {
            this.chasing = false;
            this.scale = 0;
        }
    }

    @Override
    public final boolean update(int ms, int clock) {
        ms *= this.speed;
        // ms is scaled by speed first, so speed affects the animation and both timers as well as
        // movement.
        this.frame += ms * (actions.getNumFrames(0)/3000);
        if (this.frame >= actions.getNumFrames(0)) {
            this.frame %= actions.getNumFrames(0);
        }
        // once touched, stay a while and then disappear
        if (this.chasing && this.hit) {
            if (this.waitTimer < 5000) {
                this.waitTimer += ms;
                return true;
            }
            // Returning false after 5000 scaled ms ends the blob; animate zeroed waitTimer at the
            // moment of the hit.
            return false;
        }
        // The clamp applies only to movement, after animation and the hit countdown have used the
        // full value. It keeps each step within the 200 snap window, so the blob cannot overshoot.
        // Example: target x 5120 from 4800 with ms 150 moves to 4950, then snaps next time because
        // 170 < 200.
        if (ms > 200) {
            ms = 200;
        }
        if (this.position[0] < this.waypoints[this.waypointIndex][0]+200 && this.position[0] > this.waypoints[this.waypointIndex][0]-200) {
            this.position[0] = this.waypoints[this.waypointIndex][0];
        }
        else if (this.position[0] < this.waypoints[this.waypointIndex][0]) {
            this.position[0] += ms;
            this.direction = 1;
        }
        else if (this.position[0] > this.waypoints[this.waypointIndex][0]){
            this.position[0] -= ms;
            this.direction = 1;
        }
        
        if (this.position[1] < this.waypoints[this.waypointIndex][1]+200 && this.position[1] > this.waypoints[this.waypointIndex][1]-200) {
            this.position[1] = this.waypoints[this.waypointIndex][1];
        }
        else if (this.position[1] < this.waypoints[this.waypointIndex][1]) {
            this.position[1] += ms;
            // Y is checked second, so during diagonal travel direction ends as 2.
            this.direction = 2;
        }
        else if (this.position[1] > this.waypoints[this.waypointIndex][1]) {
            this.position[1] -= ms;
            this.direction = 2;
        }
        
        // pause at each waypoint before heading to the next one
        if (this.waypoints[this.waypointIndex][0] == this.position[0] && this.waypoints[this.waypointIndex][1] == this.position[1]) {
            this.direction = 0;
            this.waitTimer += ms;
            // waitTimer adds up scaled ms; past 750 the index moves on and wraps to 0 after the
            // last waypoint.
            if (this.waitTimer >= 750) {
                this.waitTimer = 0;
                ++this.waypointIndex;
                if (this.waypointIndex >= this.waypoints.length) {
                    this.waypointIndex = 0;
                }
            }
        }
        if (this.chasing && this.hit) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void render(Graphics3D g3d) {
        // direction 2 turns the model by 1024 for travel along y, and a still blob (direction 0)
        // holds frame 10 instead of animating. Every posture lifts the figure 256 above the
        // ground.
        if (this.direction == 2) {
            model.setPosture(actions, 0, this.frame);
            this.setTransform(this.position[0], this.position[1], this.position[2]+256, 0, 0, 1024, this.scale);
        } else {
            if (this.direction == 1) {
                model.setPosture(actions, 0, this.frame);
            } else {
                model.setPosture(actions, 0, 10);
            }
            this.setTransform(this.position[0], this.position[1], this.position[2]+256, 0, 0, 0, this.scale);
        }
        // After its hit, a chasing blob is drawn as redSpot instead of the blob model.
        if (this.hit && this.chasing) {
            g3d.renderFigure(redSpot, 0, 0, this.layout, this.owner.lightEffect);
        }
        else {
            g3d.renderFigure(model, 0, 0, this.layout, this.owner.lightEffect);
        }
    }
    
    @Override
    public final void animate(Player actor, int ms) {
        // Contact uses a ±1024 square, bounds excluded, and only counts before hit is set. A
        // patrolling blob never sets hit, so it stuns again on every call while overlapping, and
        // zeroing waitTimer also restarts its pause at a waypoint.
        if (actor.position[0] < this.position[0]+1024 && actor.position[0] > this.position[0]-1024 && actor.position[1] < this.position[1]+1024 && actor.position[1] > this.position[1]-1024 && !this.hit) {
            this.waitTimer = 0;
            if (this.chasing) {
                this.hit = true;
                actor.stun(2);
            }
            else {
                actor.stun(0);
            }
        }
    }
    
    @Override
    public final int getRadius() {
        return 200;
    }
    
    @Override
    public final void setVisible(boolean visible, int[] from) {
        super.setVisible(visible, from);
        if (visible) {
            if (Stage.distanceSquared(this.position, from) < 8192) {
                // Chasing blobs never cue a sound. Others cue sound 4 when seen at a squared
                // distance below 8192, unless that cue is already queued or playing.
                if (this.chasing) {
                    return;
                }
                if (!owner.controller.isPlaying(4)) {
                    owner.controller.play(4, 10);
                }
            }
        }
    }
    
    private static Figure model;
    private static ActionTable actions;
    private int[][] waypoints;
    /**
     * Index into waypoints of the current target.
     */
    private byte waypointIndex;
    private int frame;
    private byte speed;
    /**
     * Passed to setTransform: 2048 for chasing blobs, 0 otherwise.
     */
    private int scale;
    private boolean chasing;
    private boolean hit;
    private byte direction;
    private int waitTimer;
}
