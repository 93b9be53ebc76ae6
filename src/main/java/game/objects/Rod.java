/*
 * Turns a rectangle of map tiles into rising and falling rods that can knock the player back. The
 * constructor gives each tile in the area its own Tile copy, and update then changes the heights
 * of one randomly chosen tile group at a time. The group goes through a cycle of idle, rising and
 * lowering. While a group is rising, checkPlayer pushes away a player near any of its tiles, at
 * most once per cycle. render draws a rod figure on every tile of the area at that tile's current
 * height.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Stage;
import model3d.Tile;

public final class Rod extends Actor {
    private int pattern;
    private int lastPattern;
    int[] position2;
    /**
     * Holds the origin tile x and y, then the width and height of the area in tiles.
     */
    private int[] bounds;
    private static Figure rodFigure;
    /**
     * Points to the 3-wide or 4-wide table, chosen by the area's width. An index i names column i
     * % width and row i / width of the area.
     */
    private int[][] patterns;
    // Tile indices (row-major inside the rod area) that move together, for 3-wide and 4-wide areas
    private static final int[][] ROD_PATTERNS_3 = {{0,1,2},{3,4,5},{6,7,8},{9,10,11},{0,3,6,9},{1,4,7,10},{2,5,8,11},{0,4,8},{3,7,11},{2,4,6},{5,7,9}};
    private static final int[][] ROD_PATTERNS_4 = {{0,1,2,3},{4,5,6,7},{8,9,10,11},{12,13,14,15},{0,4,8,12},{1,5,9,13},{2,6,10,14},{3,7,11,15},{0,5,10,15},{4,9,14},{1,6,11},{12,9,6,3},{13,10,7},{8,5,2}};
    private int speed;
    /**
     * 0 means idle, 1 means rising and 2 means lowering.
     */
    private int state;
    private int timer;
    private int height;
    private Tile cell;

    public Rod(Stage owner, int[] bounds) {
        super(owner);
        this.cell = null;
        this.position2 = new int[3];
        this.bounds = new int[4];
        if (rodFigure == null) {
            try {
                rodFigure = new Figure("/res/rods.mbac");
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = bounds[i];
        }
        this.position[0] = this.bounds[0] << 10;
        this.position[1] = this.bounds[1] << 10;
        // This is the origin tile's centre height, and the rods rise from it and return to it.
        this.position[2] = this.owner.map.tiles[this.bounds[0]][this.bounds[1]].getHeight(512, 512);
        this.cell = this.tileMap.tiles[this.bounds[0]][this.bounds[1]];
        // Give every tile of the rod area its own copy so its heights can be changed separately
        for (int i = this.bounds[0]; i < this.bounds[0] + this.bounds[2]; i++) {
            for (int j = this.bounds[1]; j < this.bounds[1] + this.bounds[3]; j++) {
                (this.tileMap.tiles[i][j] = new Tile(this.cell)).flags &= 0xFFFFFFCB;
            }
        }
        this.patterns = ((this.bounds[2] == 3) ? ROD_PATTERNS_3 : ROD_PATTERNS_4);
        this.position2[0] = -15000;
        this.position2[1] = 0;
        this.position2[2] = 32000;
        this.speed = 4;
        this.state = 0;
        // A random start between 0 and 299 staggers the first rise of different rods.
        this.timer = this.owner.random.nextInt(300);
        this.height = this.position[2];
    }

    public final boolean update(int deltaTime, int clock) {
        this.timer += deltaTime;
        if (this.state == 0) {
            if (this.timer > 1500) {
                this.state = 1;
                this.timer = 0;
                // lastPattern is reset to -1 so the new group can knock the player back once.
                this.pattern = this.owner.random.nextInt(this.patterns.length);
                this.lastPattern = -1;
            }
        } else {
            // Rising moves twice as fast as lowering. For example, speed 4 and a 50 ms step add
            // 400 per update, so the 1750 rise is reached and clamped after 5 updates.
            int deltaHeight = deltaTime * this.speed;
            if (this.state == 1) {
                this.height += deltaHeight << 1;
                if (this.height >= this.position[2] + 1750) {
                    this.height = this.position[2] + 1750;
                    this.state = 2;
                    this.timer = 0;
                }
            } else if (this.state == 2) {
                this.height -= deltaHeight;
                if (this.height <= this.position[2]) {
                    this.height = this.position[2];
                    this.state = 0;
                    this.timer = 0;
                }
            }
            // Every tile in the group is flattened to the current height by setting all four
            // corners. The value is cast to short, so heights must stay within short range.
            for (int i = 0; i < this.patterns[this.pattern].length; i++) {
                // Index 7 in a 3-wide area maps to column 1, row 2.
                this.cell = this.tileMap.tiles[this.bounds[0] + this.patterns[this.pattern][i] % this.bounds[2]][this.bounds[1] + this.patterns[this.pattern][i] / this.bounds[2]];
                this.cell.heights[0] = (short) this.height;
                this.cell.heights[1] = (short) this.height;
                this.cell.heights[2] = (short) this.height;
                this.cell.heights[3] = (short) this.height;
            }
            // This check also runs on the update that returns the rods to idle, but it only acts
            // while the rods are rising.
            this.checkPlayer(this.owner.player);
        }
        return true;
    }

    public final void render(final Graphics3D g) {
        for (int j = 0; j < this.bounds[3]; j++) {
            for (int k = 0; k < this.bounds[2]; k++) {
                // The loop uses each tile's live height, so the raised tiles are drawn lifted.
                this.setTransform(this.position[0] + (k << 10), this.position[1] + (j << 10), this.owner.map.tiles[this.bounds[0] + k][this.bounds[1] + j].getHeight(512, 512), 0, 0, 0, 0);
                g.renderFigure(Rod.rodFigure, 0, 0, this.layout, this.owner.lightEffect);
            }
        }
    }

    private void checkPlayer(final Player player) {
        // Because lastPattern is set on a hit, each rising phase pushes the player back at most
        // once.
        if (this.state == 1 && this.lastPattern != this.pattern) {
            for (int i = 0; i < this.patterns[this.pattern].length; i++) {
                // The shift applies to the whole sum, and adding 512 gives the tile centre in
                // world units.
                final int x = (this.bounds[0] + this.patterns[this.pattern][i] % this.bounds[2] << 10) + 512;
                final int y = (this.bounds[1] + this.patterns[this.pattern][i] / this.bounds[2] << 10) + 512;
                // The hit box reaches 1060 units to each side of the tile centre, a little more
                // than one tile.
                if (this.state == 1 && player.position[0] < x + 1060 && player.position[0] > x - 1060 && player.position[1] < y + 1060 && player.position[1] > y - 1060) {
                    this.lastPattern = this.pattern;
                    // The player is thrown to a height 750 units above the current rod height.
                    player.knockBack(this, this.height + 750);
                    return;
                }
            }
        }
    }

    public final void animate(Player player, int deltaTime) {
    }

    public final int getRadius() {
        // The addition binds before the shift. For example, a 4 by 3 area gives (4 + 2) << 7 =
        // 768.
        return Math.max(this.bounds[2], this.bounds[3]) + 2 << 7;
    }

    public final void setVisible(final boolean visible, final int[] posToCheck) {
        super.setVisible(visible, posToCheck);
        // Cues sound 26 when the rod is seen within squared distance 8192, unless that cue is
        // already queued or playing.
        if (visible && Stage.distanceSquared(this.position, posToCheck) < 8192 && !this.owner.controller.isPlaying(26)) {
            this.owner.controller.play(26, 10);
        }
    }
}
