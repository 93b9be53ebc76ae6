/*
 * Places an animated pickup at a tile centre and hands its kind to the player once they step onto
 * it. kind picks one of four models. update keeps the animation looping and returns false after
 * collection, animate does the one-time pickup check, and render draws the pickup, raising kind 3
 * higher.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Stage;

public final class Collectible extends Actor {
    
    public Collectible(Stage owner, int[] position, int kind) {
        super(owner);
        
        this.position[0] = (position[0] << 10) + 512;
        this.position[1] = (position[1] << 10) + 512;
        this.position[2] = this.owner.map.tiles[position[0]][position[1]].getHeight(512, 512);
        this.kind = kind;
        this.collected = false;
        
        // model and actions are instance fields, so this check always passes and every pickup
        // loads its own copies. A kind outside 0–3 loads nothing and leaves actions null for the
        // random frame below.
        if (model == null) {
            try {
                if (this.kind == 0) {
                    actions = new ActionTable("/res/collectable_points.mtra");
                    model = new Figure("/res/collectable_points.mbac");
                } else if (this.kind == 1) {
                    actions = new ActionTable("/res/collectable_speed.mtra");
                    model = new Figure("/res/collectable_speed.mbac");
                } else if (this.kind == 2) {
                    actions = new ActionTable("/res/collectable_time.mtra");
                    model = new Figure("/res/collectable_time.mbac");
                } else if (this.kind == 3) {
                    actions = new ActionTable("/res/marble_ring.mtra");
                    model = new Figure("/res/marble_ring.mbac");
                }
            } catch (Exception e) { }
        }
        
        // start each pickup at a random point of its animation
        this.frame = this.owner.random.nextInt(actions.getNumFrames(0));
    }

    public final boolean update(int ms, int clock) {
        // Example: 2048 frame units give 2048/1000 = 2 per ms, so 50 ms advance the frame by 100.
        this.frame += ms * (actions.getNumFrames(0)/1000);
        if (this.frame >= actions.getNumFrames(0)) {
            this.frame %= actions.getNumFrames(0);
        }
        if (!this.collected) {
            return true;
        }
        return false;
    }

    public final void render(Graphics3D g3d) {
        model.setPosture(actions, 0, this.frame);
        
        if (this.kind == 3) {
            // Kind 3 is raised 768 above the ground.
            this.setTransform(position[0], position[1], position[2]+768, 0, 0, 0, 0);
        } else {
            this.setTransform(position[0], position[1], position[2], 0, 0, 0, 0);
        }
        
        g3d.renderFigure(model, 0, 0, layout, owner.lightEffect);
    }
    
    public final void animate(Player actor, int ms) {
        // Only the stage's own player collects, inside a ±512 square around the centre with bounds
        // excluded; collected makes this fire once.
        if (!this.collected && this.position[0]+512 > actor.position[0] && this.position[0]-512 < actor.position[0] && this.position[1]+512 > actor.position[1] && this.position[1]-512 < actor.position[1] && this.owner.player == actor) {
            this.collected = true;
            actor.pickUp(this.kind);
        }
    }
    
    private Figure model;
    private ActionTable actions;
    private int kind;
    private int frame;
    private boolean collected;
}
