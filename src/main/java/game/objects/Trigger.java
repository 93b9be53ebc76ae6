package game.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Stage;

/**
 * Invisible activation region that fires when an actor passes through
 * its bounds. Can instead be conditioned on the player's state or on a
 * threshold of the update counter.
 */
public final class Trigger extends model3d.Actor {

    boolean active = true;
    int[] bounds = new int[4];
    int triggerId;          // value handed to pickUp when fired
    int minValue;           // threshold on the update counter (negative = unused)
    int requiredState;      // player state required (negative = unused)

    public Trigger(Stage owner, int[] bounds, int pickupId, int threshold, int state) {
        super(owner);
        for (int i = 0; i < 4; i++) this.bounds[i] = bounds[i];
        // Height is taken from the centre cell only when it lies inside the stage; otherwise the
        // base is 0.
        if (this.bounds[0] >= 0 && this.bounds[0] < owner.width &&
                this.bounds[1] >= 0 && this.bounds[1] < owner.height) {
            position[2] =
                    (owner.map.tiles[this.bounds[0]][this.bounds[1]].getHeight(512, 512)) -
                            512;
        } else {
            position[2] = 0;
        }
        // Moves from the centre cell to the corner. Centre 10 with width 4 gives cells 8 to 11;
        // width 3 gives 9 to 11.
        this.bounds[0] -= this.bounds[2] >> 1;
        this.bounds[1] -= this.bounds[3] >> 1;
        position[0] = this.bounds[0] << 10;
        position[1] = this.bounds[1] << 10;
        triggerId = pickupId;
        minValue = threshold;
        requiredState = state;
    }

    public final boolean update(int t, int clock) {
        // The threshold test compares against the stage clock. Each condition fires at most
        // once because active is then cleared.
        if (active && minValue >= 0) {
            if (clock >= minValue) {
                owner.player.pickUp(triggerId);
                active = false;
            }
        }
        if (active && requiredState >= 0) {
            if (owner.player.state == requiredState) {
                owner.player.pickUp(triggerId);
                active = false;
            }
        }
        return true;
    }

    public final void render(Graphics3D graphics) {
        // invisible
    }

    public final void animate(Player other, int t) {
        // Only triggers with neither threshold nor state condition respond to actors passing
        // through.
        if (!active || minValue >= 0 || requiredState >= 0) return;
        int areaLeft = position[0];
        int areaRight = position[0] + (bounds[2] << 10);
        int areaBack = position[1];
        int areaFront = position[1] + (bounds[3] << 10);
        int areaBottom = position[2];
        // The region spans two tile heights above its base.
        int areaTop = position[2] + 2048;
        int x = other.position[0];
        int y = other.position[1];
        int z = other.position[2];
        if (areaLeft <= x && x < areaRight &&
                areaBack <= y && y < areaFront &&
                areaBottom <= z && z < areaTop) {
            other.pickUp(triggerId);
            active = false;
        }
    }
}
