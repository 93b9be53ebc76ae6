/*
 * Raises and lowers one map tile between two heights and draws a shared bridge model at that
 * height. update cycles through rising, a 1500 ms pause, sinking and another pause, and writes
 * each new height into the tile's four corners so the ground follows the model. animate calls
 * standOn while the player's x and y lie over the footprint held in position.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import model3d.Actor;
import model3d.Stage;
import model3d.Tile;

public final class Bridge extends Actor {
   private int state;
   private int stateTimer;
   private int minHeight;
   private int maxHeight;
   private int currentHeight;
   private int speed;
   private Tile tile;
   private static Figure bridgeFigure;
   private int[] bridgeOffset;

   public Bridge(Stage stage, int[] placement, int[] params) {
      super(stage);
      this.state = 0;
      if (bridgeFigure == null) {
         try {
            bridgeFigure = new Figure("/res/bridge_4x4.mbac");
         } catch (Exception e) {
         }
      }

      // indices 3 and 4 hold the bridge size in tiles
      this.position = new int[5];
      this.tile = this.owner.map.tiles[placement[0]][placement[1]];
      this.position[0] = placement[0] << 10;
      this.position[1] = placement[1] << 10;
      this.position[2] = this.tile.getHeight(512, 512);
      this.position[3] = params[0];
      this.position[4] = params[1];
      // Travel starts at the ground height, not at minHeight, and state 0 means rising comes
      // first.
      this.currentHeight = this.position[2];
      this.minHeight = placement[2];
      this.maxHeight = placement[3];
      this.speed = params[2];
      this.state = 0;
      this.bridgeOffset = new int[]{0, 5000, 0};
      this.stateTimer = 0;
   }

   // states: 0 rising, 1 waiting at top, 2 sinking, 3 waiting at bottom
   public final boolean update(int elapsed, int time) {
      if (this.state != 3 && this.state != 1) {
         if (this.state == 0 || this.state == 2) {
            if (this.state == 0) {
               // The step is elapsed times speed, so 50 ms at speed 2 adds 100; any overshoot is
               // clamped to the limit.
               this.currentHeight += elapsed * this.speed;
               if (this.currentHeight >= this.maxHeight) {
                  this.currentHeight = this.maxHeight;
                  this.state = 1;
               }
            }

            if (this.state == 2) {
               this.currentHeight -= elapsed * this.speed;
               if (this.currentHeight <= this.minHeight) {
                  this.currentHeight = this.minHeight;
                  this.state = 3;
               }
            }

            // Heights are stored as short, so currentHeight must stay within -32768..32767.
            this.tile.heights[0] = (short)this.currentHeight;
            this.tile.heights[1] = (short)this.currentHeight;
            this.tile.heights[2] = (short)this.currentHeight;
            this.tile.heights[3] = (short)this.currentHeight;
         }
      } else {
         // Time past 1500 ms is dropped when the timer resets, so each pause ends on the first
         // update beyond it.
         this.stateTimer += elapsed;
         if (this.stateTimer > 1500) {
            this.stateTimer = 0;
            if (this.state == 3) {
               this.state = 0;
            } else {
               this.state = 2;
            }
         }
      }

      return true;
   }

   public final void render(Graphics3D g3d) {
      // The model is drawn 2048 units (two tiles) further along x, at currentHeight.
      this.setTransform(this.position[0] + 2048, this.position[1], this.currentHeight, 0, 0, 0, 0);
      g3d.renderFigure(bridgeFigure, 0, 0, this.layout, this.owner.lightEffect);
   }

   public final void animate(Player player, int time) {
      // Half-open test on x and y only: with position[0] at 5120 and a size of 4, x from 5120 to
      // 9215 counts.
      if (this.position[0] <= player.position[0] && player.position[0] < this.position[0] + (this.position[3] << 10) && this.position[1] <= player.position[1] && player.position[1] < this.position[1] + (this.position[4] << 10)) {
         player.standOn();
      }

   }

   public final int getRadius() {
      // This parses as (max + 2) << 7, so a 4 by 3 bridge gives 768.
      return Math.max(this.position[3], this.position[4]) + 2 << 7;
   }
}
