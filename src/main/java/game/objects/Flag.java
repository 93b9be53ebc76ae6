/*
 * Places a waving flag figure at one corner or the centre of a map tile and plays its looping
 * animation while the game runs. The first flag built loads the shared figure and action table,
 * and every later flag reuses them. The constructor picks a light direction from the flag's
 * rotation, sets the position and converts the angle. update and animate do nothing, so all
 * per-frame work happens in render.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import model3d.Actor;
import model3d.Stage;

import java.io.IOException;

public final class Flag extends Actor {
    private int speed;
    private int angle;
    private int frame;
    protected static Figure flagFigure;
    protected static ActionTable flagAction;
    private Effect3D lightEffect;

    public Flag(Stage owner, int[] parent, int nCorner, byte nSpeed, int nAngle) {
        super(owner);
        // The figure and action table are static, so only the first construction loads them. If
        // loading fails they stay null.
        if (Flag.flagFigure == null) {
            try {
                Flag.flagAction = new ActionTable("/res/flag.mtra");
                Flag.flagFigure = new Figure("/res/flag.mbac");
            } catch (IOException e) {
            }
        }
        // Light direction depends on the flag's rotation
        int lightX;
        int lightY;
        if (nAngle == 90) {
            lightX = -this.owner.lightDir[0];
            lightY = -this.owner.lightDir[1];
        } else if (nAngle == 270) {
            lightX = this.owner.lightDir[0];
            lightY = this.owner.lightDir[1];
        } else if (nAngle == 180) {
            if (this.owner.lightDir[0] <= 0) {
                lightX = this.owner.lightDir[0];
                lightY = -this.owner.lightDir[1];
            } else {
                lightX = -this.owner.lightDir[0];
                lightY = this.owner.lightDir[1];
            }
        } else if (nAngle == 315) {
            lightX = this.owner.lightDir[0];
            lightY = this.owner.lightDir[1];
        } else if (this.owner.lightDir[1] > 0) {
            lightX = this.owner.lightDir[0];
            lightY = -this.owner.lightDir[1];
        } else {
            lightX = -this.owner.lightDir[0];
            lightY = this.owner.lightDir[1];
        }
        this.lightEffect = new Effect3D(new Light(new Vector3D(lightX, lightY, 0), 4096, 600), 0, true, null);
        // One tile spans 1024 units, so a tile index shifted left by 10 is the tile's low corner.
        // Corners 0 to 3 go round the tile, and any other value places the flag near the centre,
        // for example tile (2,3) gives (2548,3572).
        switch (nCorner) {
            case 0: {
                this.position[0] = parent[0] << 10;
                this.position[1] = parent[1] << 10;
                break;
            }
            case 1: {
                this.position[0] = (parent[0] << 10) + 1023;
                this.position[1] = parent[1] << 10;
                break;
            }
            case 2: {
                this.position[0] = (parent[0] << 10) + 1023;
                this.position[1] = (parent[1] << 10) + 1023;
                break;
            }
            case 3: {
                this.position[0] = parent[0] << 10;
                this.position[1] = (parent[1] << 10) + 1023;
                break;
            }
            default: {
                this.position[0] = (parent[0] << 10) + 500;
                this.position[1] = (parent[1] << 10) + 500;
                break;
            }
        }
        // The height is always sampled at the tile centre, even when the flag stands on a corner.
        this.position[2] = this.owner.map.tiles[parent[0]][parent[1]].getHeight(512, 512);
        this.speed = nSpeed;
        // Degrees become a 4096-step turn, for example 90 becomes 1024 and 315 becomes 3584.
        this.angle = 4096 * nAngle / 360;
    }

    public final boolean update(final int deltaTime, final int clock) {
        return true;
    }

    public final void render(final Graphics3D g) {
        if (this.owner.gameState.running) {
            // The frame advances by a fixed step on each render call and does not use elapsed
            // time. For example, with 1000 frames and speed 3 it advances by 2 * 3 = 6. The
            // integer division happens first.
            this.frame += this.speed * (Flag.flagAction.getNumFrames(0) / 500);
            // The modulo keeps the frame inside the action's frame range, so the animation loops.
            if (this.frame >= Flag.flagAction.getNumFrames(0)) {
                this.frame %= Flag.flagAction.getNumFrames(0);
            }
            Flag.flagFigure.setPosture(Flag.flagAction, 0, this.frame);
            this.setTransform(this.position[0], this.position[1], this.position[2], 0, 0, this.angle, 0);
            g.renderFigure(Flag.flagFigure, 0, 0, this.layout, this.lightEffect);
        }
    }

    public final void animate(final Player player, final int deltaTime) {
    }
}
