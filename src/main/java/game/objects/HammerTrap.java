/*
 * Runs a hammer that waits, swings, and then reappears at a random tile within a rectangular area,
 * knocking back a player caught in the striking part of the swing. The constructor copies area and
 * direction and places the hammer at the area's corner tile. update cycles state between 0
 * (waiting and hidden), 1 (swinging) and 2 (inside the hitting window of the swing). render and
 * animate read that state to draw the hammer and check contact.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Stage;

public final class HammerTrap extends Actor {
    public HammerTrap(Stage owner, int[] area, int[] direction) {
        super(owner);
        if (hammerModel == null) {
            try {
                hammerActions = new ActionTable("/res/hammer.mtra");
                hammerModel = new Figure("/res/hammer.mbac");
            }
            catch (Exception e2) {
            }
        }
        // area holds x, y, width and height in tiles; width and height are passed to nextInt, so
        // both must be positive.
        this.area[0] = area[0];
        this.area[1] = area[1];
        this.area[2] = area[2];
        this.area[3] = area[3];
        this.position[0] = (this.area[0] << 10) + 512;
        this.position[1] = (this.area[1] << 10) + 512;
        this.position[2] = this.owner.map.tiles[this.area[0]][this.area[1]].getHeight(512, 512);
        this.direction = new int[3];
        this.direction[0] = direction[0];
        this.direction[1] = direction[1];
        this.direction[2] = direction[2];
        this.facing = 0;
        // facing comes from the first test that holds: negative x gives 2048, otherwise positive y
        // gives 1024, negative y gives 3072, and anything else gives 0.
        if (this.direction[0] < 0) {
            this.facing = 2048;
        }
        else if (this.direction[1] > 0) {
            this.facing = 1024;
        }
        else if (this.direction[1] < 0) {
            this.facing = 3072;
        }
        // mode stays 1 in this class, so animate uses the offset hitbox of case 1.
        this.speed = 2;
        this.mode = 1;
        this.state = 0;
    }
    
    public final boolean update(int ms, int clock) {
        // speed doubles elapsed time, so the wait that ends above 500 lasts about 250 of the ms
        // passed in.
        ms *= this.speed;
        if (this.state == 0) {
            this.waitTimer += ms;
            if (this.waitTimer > 500) {
                this.state = 1;
                this.swingFrame = 0;
            }
        }
        else {
            // swingFrame is zeroed on entering state 1 and then advances by numFrames/1500 per
            // scaled ms.
            this.swingFrame += ms * (hammerActions.getNumFrames(0) / 1500);
            if (this.swingFrame >= hammerActions.getNumFrames(0)) {
                // swing finished: move to a random tile inside the area and wait again
                this.randomOffset = this.owner.random.nextInt(this.area[2]);
                // Addition binds before the shift: area x 4 with offset 2 gives (6 << 10) + 512 =
                // 6656, a tile centre.
                this.position[0] = (this.area[0] + this.randomOffset << 10) + 512;
                this.randomOffset = this.owner.random.nextInt(this.area[3]);
                this.position[1] = (this.area[1] + this.randomOffset << 10) + 512;
                this.position[2] = this.owner.map.tiles[this.position[0] >> 10][this.position[1] >> 10].getHeight(512, 512);
                this.state = 0;
                this.waitTimer = 0;
            }
            else {
                // the hammer only hits during this part of the swing
                if (this.swingFrame >= 393216 && this.swingFrame <= 851968) {
                    this.state = 2;
                }
                else {
                    this.state = 1;
                }
            }
        }
        return true;
    }
    
    public final void render(Graphics3D g3d) {
        // Nothing is drawn while the hammer waits.
        if (this.state != 0) {
            hammerModel.setPosture(hammerActions, 0, this.swingFrame);
            this.setTransform(this.position[0], this.position[1], this.position[2], 0, 0, this.facing, 3072);
            g3d.renderFigure(hammerModel, 0, 0, this.layout, this.owner.lightEffect);
        }
    }
    
    public final void animate(Player actor, int ms) {
        if (this.state == 2) {
            switch (this.mode) {
                case 0: {
                    // Modes 0, 2 and 3 share a ±750 square. Mode 1 reaches from 512 behind to 1536
                    // ahead on x and ±750 on y. All bounds are excluded, and any other mode never
                    // hits.
                    if (actor.position[0] >= this.position[0] + 750 || actor.position[0] <= this.position[0] - 750 || actor.position[1] >= this.position[1] + 750 || actor.position[1] <= this.position[1] - 750) {
                        return;
                    }
                    break;
                }
                case 1: {
                    if (actor.position[0] >= this.position[0] + 1536 || actor.position[0] <= this.position[0] - 512 || actor.position[1] >= this.position[1] + 750 || actor.position[1] <= this.position[1] - 750) {
                        return;
                    }
                    break;
                }
                case 2: {
                    if (actor.position[0] >= this.position[0] + 750 || actor.position[0] <= this.position[0] - 750 || actor.position[1] >= this.position[1] + 750 || actor.position[1] <= this.position[1] - 750) {
                        return;
                    }
                    break;
                }
                case 3: {
                    if (actor.position[0] >= this.position[0] + 750 || actor.position[0] <= this.position[0] - 750 || actor.position[1] >= this.position[1] + 750 || actor.position[1] <= this.position[1] - 750) {
                        return;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            // This runs on every animate call while state is 2 and the player is inside, not just
            // once per swing.
            actor.knockBack();
        }
    }
    
    private int speed;
    private int mode;
    private int state;
    private int facing;
    public int[] area = new int[4];
    private int randomOffset = 0;
    public int[] direction;
    private static ActionTable hammerActions;
    private static Figure hammerModel;
    private int waitTimer = 0;
    private int swingFrame;
}
