/*
 * Turns a rectangle of map cells into a platform whose surface repeatedly slopes up and flattens
 * again. The constructor gives each column or row of the rectangle its own copy of the origin
 * cell's Tile and stores it into the tile map, so height edits made in update reach those map
 * cells directly. update drives progress from 0 up to 1024, back down to 0, then through a
 * 512-step pause. render places the model using the same phase, and animate pushes any player
 * inside the rectangle.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Stage;
import model3d.Tile;

public final class Bridge2 extends model3d.Actor {
    /**
     * The low two bits pick the axis and which end rises. Bit 4 marks the falling half and bit 8
     * the pause, and update adds and subtracts both arithmetically.
     */
    private byte direction = 0;
    public int speed = 0;
    public int progress = 0;
    /**
     * Each entry is stored into every cell of one column or row, so one height change moves that
     * whole strip.
     */
    private Tile[] segments = null;

    private static Figure bridgeFigure;
    private int renderOffset;
    private int[] pushVector;

    public Bridge2(Stage owner, int[] cell, byte type) {
        super(owner);
        if (bridgeFigure == null) {
            try {
                bridgeFigure = new Figure("/res/bridge_4x4.mbac");
            } catch (Exception e) {
            }
        }
        // cell holds origin column, origin row, width and depth in cells; width and depth are kept
        // in position[3] and position[4] for update, animate and getRadius.
        this.position = new int[5];
        position[0] = cell[0] << 10;
        position[1] = cell[1] << 10;
        position[2] = owner.map.tiles[cell[0]][cell[1]].getHeight(512, 512);
        position[3] = cell[2];
        position[4] = cell[3];
        direction = (byte) (type & 0x3);

        // One Tile per column (directions 0 and 1) or row (2 and 3) of the bridge.
        if (direction >= 2) {
            segments = new Tile[cell[3]];
        } else {
            segments = new Tile[cell[2]];
        }
        // Here progress only serves as the next segment index; it is reset after the loops because
        // update reads it as the animation phase.
        if ((direction & 0x3) == 0) {
            for (int x = cell[0]; x < cell[0] + cell[2]; x++) {
                segments[progress] = new Tile(this.tileMap.tiles[cell[0]][cell[1]]);
                for (int z = cell[1]; z < cell[1] + cell[3]; z++)
                    this.tileMap.tiles[x][z] = segments[progress];
                progress++;
            }
            pushVector = new int[]{0, 5000, 0};

        }
        if ((direction & 0x3) == 1) {
            // Direction 1 fills from the far column back, so segment 0, the low end of the slope,
            // sits on the opposite side from direction 0; direction 3 does the same for rows.
            for (int x = cell[0] + cell[2] - 1; x >= cell[0]; x--) {
                segments[progress] = new Tile(this.tileMap.tiles[cell[0]][cell[1]]);
                for (int z = cell[1]; z < cell[1] + cell[3]; z++)
                    this.tileMap.tiles[x][z] = segments[progress];
                progress++;
            }
            pushVector = new int[]{5000, 0, 0};
        }
        if ((direction & 0x3) == 2) {
            for (int z = cell[1]; z < cell[1] + cell[3]; z++) {
                segments[progress] = new Tile(this.tileMap.tiles[cell[0]][cell[1]]);
                for (int x = cell[0]; x < cell[0] + cell[2]; x++)
                    this.tileMap.tiles[x][z] = segments[progress];
                progress++;
            }
            pushVector = new int[]{0, -5000, 0};
        }
        if ((direction & 0x3) == 3) {
            for (int z = cell[1] + cell[3] - 1; z >= cell[1]; z--) {
                segments[progress] = new Tile(this.tileMap.tiles[cell[0]][cell[1]]);
                for (int x = cell[0]; x < cell[0] + cell[2]; x++)
                    this.tileMap.tiles[x][z] = segments[progress];
                progress++;
            }
            pushVector = new int[]{-5000, 0, 0};
        }
        progress = 0;
    }

    public final boolean update(int t, int clock) {
        // Pause: progress counts up to 512, then restarts from 0 with the pause bit removed.
        if ((direction & 0x8) == 0x8) {
            if (progress < 512) {
                progress += t;
                return true;
            } else {
                progress = 0;
                direction -= 8;
            }
        }

        if ((direction & 0x4) == 0x4) t = -t;
        progress += t;
        // Clamping trims t to the part that fits, so the segments stop exactly at either end.
        // Trace for direction 1: reaching 1024 makes it 5 (falling), and reaching 0 makes it 9,
        // which has bit 8 set and bit 4 clear, so the next calls pause before it returns to 1.
        if (progress > 1024) {
            t -= progress - 1024;
            progress = 1024;
            direction += 4;
        }
        if (progress <= 0) {
            t -= progress;
            progress = 0;
            direction += 4;
            renderOffset = 0;
        }
        this.renderOffset = (progress) >> 2;
        if ((direction & 0x3) == 0) {
            // Segment i's near edge moves by i*speed and its far edge by (i+1)*speed, giving one
            // straight slope whose last edge moves by about t. Paired corner copies keep each
            // strip level across its width. The remainder of t / count is dropped, so t = 50 over
            // 4 columns moves that edge by 48.
            speed = t / position[3];
            for (int i = 0; i < position[3]; i++) {
                segments[i].heights[0] += i * speed;
                segments[i].heights[3] = segments[i].heights[0];
                segments[i].heights[1] += (i + 1) * speed;
                segments[i].heights[2] = segments[i].heights[1];
                segments[i].computeNormals();
            }
        } else if ((direction & 0x3) == 1) {
            speed = t / position[3];
            for (int i = 0; i < position[3]; i++) {
                segments[i].heights[1] += i * speed;
                segments[i].heights[2] = segments[i].heights[1];
                segments[i].heights[0] += (i + 1) * speed;
                segments[i].heights[3] = segments[i].heights[0];
                segments[i].computeNormals();
            }
        } else if ((direction & 0x3) == 2) {
            speed = t / position[4];
            for (int i = 0; i < position[4]; i++) {
                segments[i].heights[0] += i * speed;
                segments[i].heights[1] = segments[i].heights[0];
                segments[i].heights[2] += (i * speed) + speed;
                segments[i].heights[3] = segments[i].heights[2];
                segments[i].computeNormals();
            }
        } else if ((direction & 0x3) == 3) {
            speed = t / position[4];
            for (int i = 0; i < position[4]; i++) {
                segments[i].heights[2] += i * speed;
                segments[i].heights[3] = segments[i].heights[2];
                segments[i].heights[0] += i * speed + speed;
                segments[i].heights[1] = segments[i].heights[0];
                segments[i].computeNormals();
            }
        }
        return true;
    }

    public final void render(Graphics3D renderer) {
        if ((direction & 0x3) == 0) {
            // The model is offset 2048 across and 4096 along (or 0 along for directions 2 and 3)
            // from the origin corner, and renderOffset, a quarter of progress (0 to 256), goes to
            // setTransform with it.
            setTransform(position[0] + 512 + 1536, position[1] + 4096, position[2], renderOffset, 0, 0, 0);
        } else if ((direction & 0x3) == 1) {
            setTransform(position[0] + 4096, position[1] + 512 + 1536, position[2], 0, renderOffset, 0, 0);
        } else if ((direction & 0x3) == 2) {
            setTransform(position[0] + 512 + 1536, position[1], position[2], renderOffset, 0, 0, 0);
        } else if ((direction & 0x3) == 3) {
            setTransform(position[0], position[1] + 512 + 1536, position[2], 0, renderOffset, 0, 0);
        }
        renderer.renderFigure(bridgeFigure, 0, 0, this.layout, owner.lightEffect);
    }

    public final void animate(Player player, int t) {
        // The test covers the whole rectangle in map units (size << 10) at every phase and applies
        // this direction's fixed 5000 push.
        if (position[0] <= player.position[0] && player.position[0] < position[0] + (position[3] << 10) &&
                position[1] <= player.position[1] && player.position[1] < position[1] + (position[4] << 10))
            player.applyPush(pushVector);
    }

    public final int getRadius() {
        // Addition binds before the shift, so a 4 by 6 bridge gives (6 + 2) << 7 = 1024.
        return Math.max(position[3], position[4]) + 2 << 7;
    }
}
