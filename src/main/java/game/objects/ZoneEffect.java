/*
 * Marks a rectangle of tiles as a zone that applies an effect to a player standing inside it while
 * the zone is active. activate, called at construction or later, rewrites every tile in the
 * rectangle. animate checks the player's x and y against the same bounds on each call, and the
 * zone itself never draws or expires.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Stage;

public final class ZoneEffect extends Actor {
    
    public ZoneEffect(Stage owner, int[] bounds, int effect, int activated) {
        super(owner);
        
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = bounds[i];
        }
        
        if (activated == 0) {
            active = false;
        } else {
            activate();
        }
        
        this.effect = effect;
    }
    
    public final void activate() {
        active = true;
        
        // bounds holds x, y, width and height in tiles
        for (int y = bounds[1]; y < bounds[1] + bounds[3]; y++) {
            for (int x = bounds[0]; x < bounds[0] + bounds[2]; x++) {
                owner.map.tiles[x][y].flags = 0;
                owner.map.tiles[x][y].heights[0] = owner.map.tiles[x][y].heights[1] = 12000;
                owner.map.tiles[x][y].heights[2] = owner.map.tiles[x][y].heights[3] = 12000;
            }
        }
    }
    
    public final boolean update(int ms, int clock) {
        return true;
    }

    public final void render(Graphics3D g3d) { }

    public final void animate(Player actor, int ms) {
        int box[] = new int[4];
        box[0] = bounds[0];
        box[1] = box[0] + bounds[2];
        box[2] = bounds[1];
        box[3] = box[2] + bounds[3];
        
        int x = actor.x;
        int y = actor.y;
        
        // Bounds are half-open: a zone at x 2 with width 3 covers 2, 3 and 4. The effect is
        // applied again on every call while the player is inside.
        if (active && (box[0] <= x && x < box[1]) && (box[2] <= y && y < box[3])) {
            actor.applyEffect(effect);
        }
    }
    
    public boolean active;
    
    int[] bounds = new int[4];
    int effect;
}
