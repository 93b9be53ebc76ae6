/*
 * Defines rectangular trigger areas in tile coordinates that react when a player stands inside
 * them. Kind 1 uses one rectangle, kind 2 fires on either of two rectangles, and kind 3 also
 * stores an extra array. The base constructor copies the arrays, and two other constructors build
 * on it. One adds a two-lamp signal whose countdown ends the game, and the other adds a looping
 * teleport animation. animate tests whether the player is inside and chooses between halting the
 * player and calling collide.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Stage;

public final class Sensor extends Actor {
    /**
     * Not read anywhere in these classes.
     */
    public static int DELAY;
    private static int FRAME_DIVISOR;
    int group;
    int kind;
    boolean hasSignal;
    boolean isTeleport;
    int[] rect;
    /**
     * Only kind 2 uses this second trigger rectangle.
     */
    int[] rect2;
    int[] data;
    int[] extra;
    int frame;
    /**
     * Sets how many lamps show black: 2 shows both, 1 shows the first lamp green, and 0 shows both
     * green.
     */
    int lightState;
    private int offX;
    private int offY;
    private int offZ;
    private int heading;
    private static Figure greenLight;
    private static Figure blackLight;
    private static Figure teleportFigure;
    private static ActionTable teleportAction;

    static {
        Sensor.DELAY = 700;
        Sensor.FRAME_DIVISOR = 1500;
    }

    public Sensor(Stage owner, int kind, int[] rect, int[] rect2, int[] data, int[] extra, int nGroup) {
        super(owner);
        this.hasSignal = false;
        this.isTeleport = false;
        this.group = nGroup;
        this.kind = kind;
        // For any kind other than 1, 2 or 3, the arrays stay null.
        switch (kind) {
            case 1: {
                this.rect = new int[4];
                this.rect2 = null;
                this.data = new int[4];
                this.extra = null;
                break;
            }
            case 2: {
                this.rect = new int[4];
                this.rect2 = new int[4];
                this.data = new int[4];
                this.extra = null;
                break;
            }
            case 3: {
                this.rect = new int[4];
                this.rect2 = null;
                this.data = new int[4];
                this.extra = new int[4];
                break;
            }
        }
        // The arrays are copied by value, so later changes to the caller's arrays do not affect
        // the sensor.
        for (int i = 0; i < 4; ++i) {
            this.rect[i] = rect[i];
            if (kind == 2) {
                this.rect2[i] = rect2[i];
            }
            this.data[i] = data[i];
            if (kind == 3) {
                this.extra[i] = extra[i];
            }
        }
    }

    public Sensor(Stage owner, int kind, int[] rect, int[] rect2, int[] data, int[] extra, int nGroup, int[] srcPosition, int lightState, int heading) {
        this(owner, kind, rect, rect2, data, extra, nGroup);
        if (Sensor.greenLight == null) {
            try {
                Sensor.greenLight = new Figure("/res/tl_green.mbac");
                Sensor.blackLight = new Figure("/res/tl_black.mbac");
            } catch (Exception ex) {
            }
        }
        this.lightState = lightState;
        this.hasSignal = true;
        this.heading = heading;
        // A heading of 1024 places the second lamp 2048 along y and 600 up. Any other heading
        // places it 1024 along x.
        if (this.heading == 1024) {
            this.offX = 0;
            this.offY = 2048;
            this.offZ = 600;
        } else {
            this.offX = 1024;
            this.offY = 0;
            this.offZ = 0;
        }
        // The addition happens before the shift, so the rectangle origin plus the source offset is
        // converted from tiles to world units.
        this.position[0] = this.rect[0] + srcPosition[0] << 10;
        this.position[1] = this.rect[1] + srcPosition[1] << 10;
        this.position[2] = srcPosition[2];
    }

    public Sensor(Stage owner, int kind, int[] rect, int[] rect2, int[] data, int[] extra, int nGroup, int z) {
        this(owner, kind, rect, rect2, data, extra, nGroup);
        this.isTeleport = true;
        if (Sensor.teleportFigure == null) {
            try {
                Sensor.teleportAction = new ActionTable("/res/telep_ani.mtra");
                Sensor.teleportFigure = new Figure("/res/telep_ani.mbac");
            } catch (Exception ex) {
            }
        }
        // The teleport is centred on its rectangle. For example, rect {2,3,4,2} gives x = 2048 +
        // 2048 = 4096 and y = 3072 + 1024 = 4096.
        this.position[0] = (this.rect[0] << 10) + ((this.rect[2] << 10) / 2);
        this.position[1] = (this.rect[1] << 10) + ((this.rect[3] << 10) / 2);
        this.position[2] = z;
    }

    public final boolean update(int deltaTime, int clock) {
        if (this.isTeleport) {
            // The frame advances with elapsed time, at numFrames / 1500 per millisecond using
            // integer division. The modulo below keeps it looping.
            this.frame += deltaTime * (Sensor.teleportAction.getNumFrames(0) / Sensor.FRAME_DIVISOR);
            if (this.frame >= Sensor.teleportAction.getNumFrames(0)) {
                this.frame %= Sensor.teleportAction.getNumFrames(0);
            }
        }
        return true;
    }

    public final void render(final Graphics3D g) {
        if (this.isTeleport) {
            Sensor.teleportFigure.setPosture(Sensor.teleportAction, 0, this.frame);
            this.setTransform(this.position[0], this.position[1], this.position[2], 0, 0, 0, 0);
            g.renderFigure(Sensor.teleportFigure, 0, 0, this.layout, this.owner.lightEffect);
        }
        // The first lamp turns green once lightState drops to 1 or lower. The second turns green
        // only at 0.
        if (this.hasSignal) {
            this.setTransform(this.position[0], this.position[1], this.position[2], 0, 0, this.heading, 0);
            g.renderFigure((this.lightState > 1) ? Sensor.blackLight : Sensor.greenLight, 0, 0, this.layout, this.owner.lightEffect);
            this.setTransform(this.position[0] + this.offX, this.position[1] + this.offY, this.position[2] + this.offZ, 0, 0, this.heading, 0);
            g.renderFigure((this.lightState > 0) ? Sensor.blackLight : Sensor.greenLight, 0, 0, this.layout, this.owner.lightEffect);
        }
    }

    /**
     * Player x and y are compared in tile units against half-open ranges, so left + width is
     * outside the area.
     */
    private boolean contains(final Player p) {
        int left;
        int top;
        int width;
        int height;
        switch (this.kind) {
            case 1: {
                left = this.rect[0];
                top = this.rect[1];
                width = this.rect[2];
                height = this.rect[3];
                break;
            }
            case 2: {
                left = this.rect[0];
                top = this.rect[1];
                width = this.rect[2];
                height = this.rect[3];
                // Kind 2 returns as soon as the first rectangle matches, and otherwise falls
                // through to test rect2.
                if (left <= p.x && p.x < left + width && top <= p.y && p.y < top + height) {
                    return true;
                }
                left = this.rect2[0];
                top = this.rect2[1];
                width = this.rect2[2];
                height = this.rect2[3];
                break;
            }
            case 3: {
                left = this.rect[0];
                top = this.rect[1];
                width = this.rect[2];
                height = this.rect[3];
                break;
            }
            default: {
                return false;
            }
        }
        return left <= p.x && p.x < left + width && top <= p.y && p.y < top + height;
    }

    public final void animate(final Player player, final int deltaTime) {
        if (this.contains(player)) {
            if (this.hasSignal) {
                if (this.owner.player == player) {
                    // When the lamps are all green, only the stage's own player is halted.
                    if (this.lightState == 0) {
                        player.halt();
                    } else {
                        player.collide(this);
                        // Each call while the player is inside counts down by one. For example,
                        // starting at 2, the second call reaches 0 and finishes the game state,
                        // and the clamp keeps the value from going negative.
                        if (--this.lightState <= 0) {
                            this.owner.gameState.finish();
                            this.lightState = 0;
                        }
                    }
                } else {
                    // Other players, and sensors without a signal, always collide without changing
                    // the light state.
                    player.collide(this);
                }
            } else {
                player.collide(this);
            }
        }
    }
}
