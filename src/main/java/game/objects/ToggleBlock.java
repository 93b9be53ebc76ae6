/*
 * Makes a rectangle of map cells appear and vanish on a repeating timer and draws one of eight
 * shared models while the block is present. update reduces the time to a place in a cycle of
 * onDuration followed by offDuration. On the switch to on it fills the cells with prepared tiles
 * (one flat top, or one of two four-step ramps for type 7), and on the switch to off it sets them
 * to null.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import model3d.Actor;
import model3d.Stage;
import model3d.Tile;

public final class ToggleBlock extends Actor {
   private boolean active;
   private int startX;
   private int startY;
   private int width;
   private int height;
   private int pieceType;
   private int angleOffset;
   private int phaseOffset;
   private int onDuration;
   private int offDuration;
   private int cycleLength;
   private Tile topTile;
   private Tile[] risingTiles;
   private Tile[] fallingTiles;
   private static Figure[] blockFigures;

   public ToggleBlock(Stage stage, int[] area, int pieceType, int[] timing) {
      super(stage);
      this.startX = area[0];
      this.startY = area[1];
      this.position[2] = area[2];
      this.width = area[3];
      this.height = area[4];
      // The model centre is the start tile's origin plus half the size, so startX 10 and width 3
      // give 10240 + 1536 = 11776.
      this.position[0] = (this.startX << 10) + (this.width << 9);
      this.position[1] = (this.startY << 10) + (this.height << 9);
      this.active = false;
      if (blockFigures == null) {
         try {
            blockFigures = new Figure[8];
            blockFigures[0] = new Figure("/res/block_t0_4x3.mbac");
            blockFigures[1] = new Figure("/res/block_t1_2x4.mbac");
            blockFigures[2] = new Figure("/res/block_t2_4x2.mbac");
            blockFigures[3] = new Figure("/res/block_t3_3x3.mbac");
            blockFigures[4] = new Figure("/res/block_t4_2x3.mbac");
            blockFigures[5] = new Figure("/res/block_t5_2x3.mbac");
            blockFigures[6] = new Figure("/res/block_t6_3x4.mbac");
            blockFigures[7] = new Figure("/res/block_t78_4x3.mbac");
         } catch (Exception e) {
         }
      }

      this.pieceType = pieceType;
      this.angleOffset = 0;
      // type 8 shares the type 7 model, turned half way round
      if (this.pieceType == 8) {
         this.pieceType = 7;
         this.angleOffset = 2048;
      }

      this.phaseOffset = timing[0];
      this.onDuration = timing[1];
      this.offDuration = timing[2];
      // cycleLength must not be 0, since it is the modulus in update.
      this.cycleLength = this.onDuration + this.offDuration;
      // One flat tile at the block's height; update puts this same object into every cell.
      this.topTile = new Tile(new int[]{this.position[2], this.position[2], this.position[2], this.position[2]}, 0, 72);
      this.topTile.computeNormals();
      this.risingTiles = new Tile[4];
      this.fallingTiles = new Tile[4];

      int i;
      for(i = 0; i < 4; ++i) {
         // Ramp tile i climbs from z + i*512 to z + (i+1)*512, so four columns rise 2048, and
         // fallingTiles mirror this downward from z + 2048. They are indexed by column, so a type
         // 7 block must be at most 4 wide.
         this.risingTiles[i] = new Tile(new int[]{this.position[2] + i * 512, this.position[2] + (i + 1) * 512, this.position[2] + (i + 1) * 512, this.position[2] + i * 512}, 0, 72);
         this.risingTiles[i].computeNormals();
      }

      for(i = 0; i < 4; ++i) {
         this.fallingTiles[i] = new Tile(new int[]{this.position[2] + 2048 - i * 512, this.position[2] + 2048 - (i + 1) * 512, this.position[2] + 2048 - (i + 1) * 512, this.position[2] + 2048 - i * 512}, 0, 72);
         this.fallingTiles[i].computeNormals();
      }

   }

   public final boolean update(int elapsed, int time) {
      // Java's % keeps the sign, so a time before phaseOffset gives a negative value, which counts
      // as on. With phaseOffset 0, on 2000 and off 1000, time 3500 gives 500 (on) and 2500 stays
      // off.
      if ((time = (time - this.phaseOffset) % this.cycleLength) < this.onDuration) {
         // do not appear while the player stands inside the block
         if (this.owner.player.x >= this.startX && this.owner.player.x < this.startX + this.width && this.owner.player.y >= this.startY && this.owner.player.y < this.startY + this.height) {
            // Returning here leaves active as it was, so a block that is already shown stays
            // shown.
            return true;
         }

         if (!this.active) {
            for(int row = 0; row < this.height; ++row) {
               for(int col = 0; col < this.width; ++col) {
                  if (this.pieceType == 7) {
                     if (this.angleOffset == 0) {
                        // angleOffset 0 marks a type 7 block, which takes the rising ramp; 2048
                        // marks a type 8 block, which takes the falling one.
                        this.owner.map.tiles[this.startX + col][this.startY + row] = this.risingTiles[col];
                     } else {
                        this.owner.map.tiles[this.startX + col][this.startY + row] = this.fallingTiles[col];
                     }
                  } else {
                     this.owner.map.tiles[this.startX + col][this.startY + row] = this.topTile;
                  }
               }
            }
         }

         this.active = true;
      } else {
         if (this.active) {
            for(int row = 0; row < this.height; ++row) {
               for(int col = 0; col < this.width; ++col) {
                  // Cells become null, not the tiles they held before the block appeared.
                  this.owner.map.tiles[this.startX + col][this.startY + row] = null;
               }
            }
         }

         this.active = false;
      }

      return true;
   }

   public final void render(Graphics3D g3d) {
      if (this.active) {
         this.setTransform(this.position[0], this.position[1], this.position[2], 0, 0, this.angleOffset, 0);
         g3d.renderFigure(blockFigures[this.pieceType], 0, 0, this.layout, this.owner.lightEffect);
      }

   }

   /**
    * Empty; this class changes the map only in update.
    */
   public final void animate(Player player, int time) {
   }
}
