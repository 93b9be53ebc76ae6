/*
 * A stationary machine that guards a rectangle in front of its cell and knocks players back while
 * it runs. The constructor derives three boxes from the cell centre and the orientation in
 * cell[3]: a wide outer box that starts a run, and two boxes that push the player. One is an inner
 * box; the other is a shallow side box next to the machine. update times each run and advances the
 * animation frame, animate switches idle to running and applies the knock-backs, and render poses
 * the model at the current frame.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import model3d.Stage;

public final class Hoover extends model3d.Actor {

    /**
     * Boxes are in map units (1024 per cell) and animate compares with strict inequalities, so
     * points on a border never count.
     */
    private int innerLeft, innerTop, innerRight, innerBottom;
    private int outerLeft, outerTop, outerRight, outerBottom;
    private int sideLeft, sideTop, sideRight, sideBottom;
    public int[] velocity;
    /**
     * State changes between the two values in update() and animate().
     */
    private int state;  // 0 = idle, 1 = running
    /**
     * Accumulates elapsed time in both states and is reset to 0 at each state change.
     */
    private int timer;

    /**
     * Shared by all instances and loaded by the first constructor only; if loading throws, they
     * stay null.
     */
    private static Figure hooverFigure;
    private static ActionTable actions;
    private int frame;
    private int facing;

    public Hoover(Stage owner, int[] cell) {
        super(owner);
        if (hooverFigure == null) {
            try {
                Texture baseTexture = new Texture("/res/hoover.bmp", true);
                actions = new ActionTable("/res/hoover.mtra");
                hooverFigure = new Figure("/res/hoover.mbac");
                hooverFigure.setTexture(baseTexture);
            } catch (Exception e) {
            }
        }

        // Cell centre: cell (3, 5) gives (3584, 5632).
        position[0] = (cell[0] << 10) + 512;
        position[1] = (cell[1] << 10) + 512;
        position[2] = cell[2];
        velocity = new int[3];
        // Only values 0 to 3 set boxes, speed and facing. Any other value leaves every box at 0
        // and the model at the cell centre.
        switch (cell[3]) {
            case 0:
                // Traced for orientation 0: the inner box spans 2048 either side of centre and
                // 4096 back from it. The outer box spans 4096 either side and 5376 deep, and the
                // side box matches the inner width but is only 1024 deep.
                innerLeft = position[0] - 512 * 4;
                innerTop = position[1] - 512 * 8;
                innerRight = position[0] + 512 * 4;
                innerBottom = position[1];

                outerLeft = position[0] - 512 * 8;
                outerTop = position[1] - 5376;
                outerRight = position[0] + 512 * 8;
                outerBottom = position[1];

                this.sideLeft = position[0] - 512 * 4;
                sideTop = position[1] - 512 * 2;
                sideRight = position[0] + 512 * 4;
                sideBottom = position[1];

                // The model moves half a cell after the boxes are computed, so the boxes stay
                // anchored to the cell centre.
                position[1] -= 512;
                velocity[1] = cell[4];
                facing = 1024;
                break;
            case 1:
                innerLeft = position[0] - 512 * 8;
                innerTop = position[1] - 512 * 4;
                innerRight = position[0];
                innerBottom = position[1] + 512 * 4;

                outerLeft = position[0] - 5376;
                outerTop = position[1] - 512 * 8;
                outerRight = position[0];
                outerBottom = position[1] + 512 * 8;

                this.sideLeft = position[0] - 512 * 2;
                sideTop = position[1] - 512 * 4;
                sideRight = position[0];
                sideBottom = position[1] + 512 * 4;

                position[0] -= 512;
                velocity[0] = cell[4];
                facing = 0;
                break;
            case 2:
                innerLeft = position[0] - 512 * 4;
                innerTop = position[1];
                innerRight = position[0] + 512 * 4;
                innerBottom = position[1] + 512 * 8;

                outerLeft = position[0] - 512 * 8;
                outerTop = position[1];
                outerRight = position[0] + 512 * 8;
                outerBottom = position[1] + 5376;

                this.sideLeft = position[0] - 512 * 4;
                sideTop = position[1];
                sideRight = position[0] + 512 * 4;
                sideBottom = position[1] + 512 * 2;

                position[1] += 512;
                velocity[1] = -cell[4];
                facing = 3072;
                break;
            case 3:
                innerLeft = position[0];
                innerTop = position[1] - 512 * 4;
                innerRight = position[0] + 512 * 8;
                innerBottom = position[1] + 512 * 4;

                outerLeft = position[0];
                outerTop = position[1] - 512 * 8;
                outerRight = position[0] + 5376;
                outerBottom = position[1] + 512 * 8;

                this.sideLeft = position[0];
                sideTop = position[1] - 512 * 4;
                sideRight = position[0] + 512 * 2;
                sideBottom = position[1] + 512 * 4;

                position[0] += 512;
                velocity[0] = -cell[4];
                facing = 2048;
                break;
        }

        state = 0;
    }

    public final boolean update(int t, int clock) {
        timer += t;
        // A run ends once timer passes 2000. animate then needs timer above 1500 before starting
        // another, so each idle spell lasts at least that long.
        if (state == 1) {
            if (timer > 2000) {
                state = 0;
                timer = 0;
            }
            frame += (actions.getNumFrames(0) / 1000) * t;
            // The modulo wraps the frame back into the action's range.
            if (frame >= actions.getNumFrames(0))
                frame %= actions.getNumFrames(0);
        }
        return true;
    }

    public final void render(Graphics3D graphics) {
        hooverFigure.setPosture(actions, 0, frame);
        setTransform(position[0], position[1], position[2], 0, 0, facing, 0);
        graphics.renderFigure(hooverFigure, 0, 0, this.layout, owner.lightEffect);
    }

    public final int getRadius() {
        return 384;
    }

    public final void animate(Player other, int t) {
        if (state == 1) {
            // While running, players more than 3072 above the machine are ignored.
            if (other.position[2] > position[2] + 3072) return;
            // For every orientation the side box lies inside the inner box, so it must be tested
            // first or the inner knock-back would always win there.
            if (other.position[0] > sideLeft && other.position[0] < sideRight &&
                    other.position[1] > sideTop && other.position[1] < sideBottom) {
                other.knockBack(this, 1);
                return;
            }
            if (other.position[0] > innerLeft && other.position[0] < innerRight &&
                    other.position[1] > innerTop && other.position[1] < innerBottom) {
                other.knockBack(this, 0);
                return;
            }
        } else if (state == 0 && timer > 1500 &&
                other.position[0] > outerLeft && other.position[0] < outerRight &&
                other.position[1] > outerTop && other.position[1] < outerBottom) {
            state = 1;
            timer = 0;
        }
    }
}
