/*
 * Animates a rectangle of water whose surface rises into sine crests that scroll along y, and
 * pushes back a player who meets a crest. The constructor sizes and colours two command lists, one
 * for textured surface quads and one for optional vertical walls chosen by the edge flags.
 * animateWaves rewrites their vertices, normals and texture coordinates from the time on each
 * update, and render draws both lists. animate compares the player's previous and current
 * positions with the water box and calls knockBack with a direction code.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import model3d.Actor;
import model3d.Stage;

public final class WaterTile extends Actor {
   /**
    * This is the number of world units the wave pattern moves along y per unit of time; it also
    * sets the texture scroll rate.
    */
   private int scrollSpeed;
   private int[] surfaceCommands;
   private int[] edgeCommands;
   private int surfaceQuadCount;
   private int edgeQuadCount;
   private int widthTiles;
   private int depthTiles;
   private Texture waterTexture;
   private int boundingRadius;
   /**
    * World y where the wave cycle under the player begins. classifyCrossing sets it, and the top
    * of each animate call clears it to 0.
    */
   public int crossingY;
   /**
    * Bit flags for buildEdges: west and east add one wall quad per row, while near and far each
    * add one quad across the width.
    */
   public static int FLAG_NEAR_EDGE = 1;
   public static int FLAG_WEST_EDGE = 2;
   public static int FLAG_FAR_EDGE = 4;
   public static int FLAG_EAST_EDGE = 8;
   private int edgeFlags;
   private static Vector3D scratchNormal;
   public int[] tileBounds = new int[4];
   /**
    * The wave angle is world y times 1/4, so with 4096 per turn one wave spans 16384 units (16
    * tiles). Crest height is the sine times 1/2, at most 2048 above baseHeight.
    */
   private static int angleScaleNum = 1;
   private static int angleScaleDen = 4;
   private static int heightScaleNum = 1;
   private static int heightScaleDen = 2;
   private static int baseHeight = 10;
   private static int[] NORMAL_WEST = new int[]{-4096, 0, 0};
   private static int[] NORMAL_EAST = new int[]{4096, 0, 0};
   private static int[] NORMAL_NORTH = new int[]{0, 4096, 0};
   private static int[] NORMAL_SOUTH = new int[]{0, -4096, 0};

   public WaterTile(Stage stage, int[] area, int scrollSpeed, int edgeFlags) {
      super(stage);
      if (scratchNormal == null) {
         scratchNormal = new Vector3D();
      }

      try {
         this.waterTexture = new Texture("/res/water.bmp", true);
      } catch (IOException e) {
      }

      for(int i = 0; i < 4; ++i) {
         this.tileBounds[i] = area[i];
      }

      this.widthTiles = this.tileBounds[2];
      this.depthTiles = this.tileBounds[3];
      // From here on, tileBounds[2] and [3] hold width and depth in world units, while widthTiles
      // and depthTiles keep the tile counts.
      this.tileBounds[2] <<= 10;
      this.tileBounds[3] <<= 10;
      this.position[0] = this.tileBounds[0] << 10;
      this.position[1] = this.tileBounds[1] << 10;
      this.position[2] = this.owner.map.tiles[this.tileBounds[0]][this.tileBounds[1]].getHeight(512, 512);
      this.scrollSpeed = scrollSpeed;
      // The radius comes from the diagonal in tiles times 128: a 4 by 3 area gives sqrt(26),
      // truncated to 5, and then 640.
      this.boundingRadius = (int)Math.sqrt(this.widthTiles * this.widthTiles + this.depthTiles * this.depthTiles + 1) << 7;
      this.edgeFlags = edgeFlags;
      // The lists must be sized and coloured before animateWaves fills vertices, normals and
      // texture coordinates. The call at time 0 makes them drawable before the first update.
      this.buildSurface(0xB0B4BA, 0x5D8DEE);
      this.buildEdges(this.owner.colors[3], this.owner.colors[2]);
      this.animateWaves(0);
   }

   // Command list layout: header, quad vertices, normals, texture coordinates, then one colour per quad
   private boolean buildSurface(int oddColor, int evenColor) {
      this.surfaceQuadCount = this.widthTiles * this.depthTiles;
      // A list holds at most 255 quads. Larger areas get no list and a count of 0, and no surface
      // is written or drawn.
      if (this.surfaceQuadCount > 255) {
         this.surfaceCommands = null;
         this.surfaceQuadCount = 0;
         return false;
      } else {
         // Each quad takes 24 ints (12 vertex, 3 normal, 8 texture coordinate and 1 colour), plus
         // two header words.
         this.surfaceCommands = new int[this.surfaceQuadCount * 24 + 2];
         this.surfaceCommands[0] = 0xFE000001;
         this.surfaceCommands[1] = 0x04003A01;
         // The quad count goes into bits 16 to 23, which are 0 in the constant; 255 is the largest
         // count that fits there.
         this.surfaceCommands[1] = this.surfaceCommands[1] | this.surfaceQuadCount << 16;
         // Colours fill the last surfaceQuadCount slots, which start at 2 + 23 per quad.
         int colorIndex = 2 + 12 * this.surfaceQuadCount + 3 * this.surfaceQuadCount + 8 * this.surfaceQuadCount;

         for(int row = 0; row < this.depthTiles; ++row) {
            for(int col = 0; col < this.widthTiles; ++col) {
               // The checkerboard follows the same row-major order in which animateWaves writes
               // quads: in a 2 by 2 area, row 0 gets even then odd, and row 1 gets odd then even.
               this.surfaceCommands[colorIndex++] = (col + row) % 2 == 1 ? oddColor : evenColor;
            }
         }

         return true;
      }
   }

   // Command list layout: header, quad vertices, normals, then one colour per quad
   private boolean buildEdges(int oddColor, int evenColor) {
      // For example, flags 2|8|1 with a depth of 3 give 3 + 3 + 1 = 7 quads.
      this.edgeQuadCount = 0;
      if ((this.edgeFlags & FLAG_WEST_EDGE) != 0) {
         this.edgeQuadCount += this.depthTiles;
      }

      if ((this.edgeFlags & FLAG_EAST_EDGE) != 0) {
         this.edgeQuadCount += this.depthTiles;
      }

      if ((this.edgeFlags & FLAG_FAR_EDGE) != 0) {
         ++this.edgeQuadCount;
      }

      if ((this.edgeFlags & FLAG_NEAR_EDGE) != 0) {
         ++this.edgeQuadCount;
      }

      if (this.edgeQuadCount == 0) {
         // With no wall quads, edgeCommands stays null with a count of 0, so nothing is written or
         // drawn.
         return true;
      } else if (this.edgeQuadCount > 255) {
         this.edgeCommands = null;
         this.edgeQuadCount = 0;
         // No walls are written either.
         this.edgeFlags = 0;
         return false;
      } else {
         // Each quad takes 16 ints (12 vertex, 3 normal and 1 colour) and has no texture
         // coordinates.
         this.edgeCommands = new int[this.edgeQuadCount * 16 + 2];
         this.edgeCommands[0] = 0xFE000001;
         this.edgeCommands[1] = 0x04000A01;
         this.edgeCommands[1] = this.edgeCommands[1] | this.edgeQuadCount << 16;
         // Colours start at 2 + 15 per quad. Side walls alternate by row in the west-then-east
         // order that animateWaves uses.
         int colorIndex = 2 + 12 * this.edgeQuadCount + 3 * this.edgeQuadCount;

         for(int row = 0; row < this.depthTiles; ++row) {
            if ((this.edgeFlags & FLAG_WEST_EDGE) != 0) {
               this.edgeCommands[colorIndex++] = row % 2 == 1 ? oddColor : evenColor;
            }

            if ((this.edgeFlags & FLAG_EAST_EDGE) != 0) {
               this.edgeCommands[colorIndex++] = row % 2 == 1 ? oddColor : evenColor;
            }
         }

         if ((this.edgeFlags & FLAG_FAR_EDGE) != 0) {
            // The far and near walls both take oddColor, so their order here does not have to
            // follow the near-then-far vertex order.
            this.edgeCommands[colorIndex++] = oddColor;
         }

         if ((this.edgeFlags & FLAG_NEAR_EDGE) != 0) {
            this.edgeCommands[colorIndex] = oddColor;
         }

         return true;
      }
   }

   /**
    * Tests whether the player's square (half-size radius) overlaps the water's x-y area, with z
    * strictly between the water base and the highest crest at base + 10 + 2048.
    */
   private boolean intersectsBox(int x, int y, int z, int radius) {
      return this.position[0] < x + radius && x - radius < this.position[0] + (this.widthTiles << 10) && this.position[1] < y + radius && y - radius < this.position[1] + (this.depthTiles << 10) && this.position[2] < z && z < this.position[2] + baseHeight + 4096 * heightScaleNum / heightScaleDen;
   }

   // 0 when the span around y lies where the wave is flat; otherwise 5 or 6 with crossingY set
   private int classifyCrossing(int y, int radius, int time) {
      // startAngle and endAngle are the wave angles at the near and far edges of the water at this
      // time; they differ by about depth × 256.
      int startAngle = (this.position[1] + time * this.scrollSpeed) * angleScaleNum / angleScaleDen;
      int endAngle = (this.position[1] + (this.depthTiles << 10) + time * this.scrollSpeed) * angleScaleNum / angleScaleDen;
      // The angle at y is interpolated linearly, and the radius is converted to angle the same
      // way; depthTiles must be above 0 because it is a divisor.
      int angle = startAngle + (y - this.position[1]) * (endAngle - startAngle) / (this.depthTiles << 10);
      int halfSpan = radius * (endAngle - startAngle) / (this.depthTiles << 10);
      int wave = angle / 4096;
      int phase;
      // The division is floored so that phase stays in 0..4095 for negative angles: -100 gives
      // wave -1 and phase 3996.
      if ((phase = angle % 4096) < 0) {
         phase += 4096;
         wave--;
      }

      // The sine is positive only for phase below 2048, so a crossing is reported when phase ±
      // halfSpan reaches into that raised half or wraps past 4096 into the next crest.
      if (2048 > phase - halfSpan || phase + halfSpan >= 4096) {
         // This inverts the interpolation. Example: water at y 4096 with depth 4 at time 0 has
         // angles 1024 to 2048, and y 5120 with radius 256 gives angle 1280, halfSpan 64,
         // crossingY 0 and result 6, since phase is not below 1024.
         this.crossingY = this.position[1] + (wave * 4096 - startAngle) * (this.depthTiles << 10) / (endAngle - startAngle);
         return phase < 1024 ? 5 : 6;
      } else {
         return 0;
      }
   }

   private void animateWaves(int time) {
      // The write cursors follow the list layouts: vertices start at index 2, normals follow 12
      // ints per quad, and texture coordinates follow a further 3.
      int surfaceVertexIndex = 2;
      int surfaceNormalIndex = 2 + 12 * this.surfaceQuadCount;
      int edgeVertexIndex = 2;
      int edgeNormalIndex = 2 + 12 * this.edgeQuadCount;
      int texCoordIndex = 2 + 12 * this.surfaceQuadCount + 3 * this.surfaceQuadCount;
      int nearHeight = 0;
      int farHeight = 0;
      // texSpeed reduces to scrollSpeed × 64, and texOffset is that times time / 4096; speed 2 at
      // time 1000 gives 31. This matches 16 texels per 1024 units of wave travel, so the texture
      // moves with the crests.
      int angleSpan = (this.depthTiles << 10) * angleScaleNum / angleScaleDen;
      int texSpan = this.depthTiles * 64;
      int texSpeed = (this.scrollSpeed << 10) * angleScaleNum / angleScaleDen * texSpan / angleSpan;
      int texOffset = texSpeed * time >> 12;

      for(int row = 0; row < this.depthTiles; ++row) {
         // Positions use the absolute time, so the surface depends only on time, not on
         // accumulated steps.
         int startPos = this.position[1] + (row << 10) + time * this.scrollSpeed;
         int startSin;
         // Negative sine is clamped to 0, so half of every wave is flat water at position[2] +
         // baseHeight.
         if ((startSin = Util3D.sin(startPos * angleScaleNum / angleScaleDen)) < 0) {
            startSin = 0;
         }

         int startHeight = this.position[2] + baseHeight + startSin * heightScaleNum / heightScaleDen;
         // The end of row r uses the same position as the start of row r + 1, so neighbouring rows
         // share edge heights and the surface has no gaps.
         int endPos = this.position[1] + (row + 1 << 10) + time * this.scrollSpeed;
         int endSin;
         if ((endSin = Util3D.sin(endPos * angleScaleNum / angleScaleDen)) < 0) {
            endSin = 0;
         }

         int endHeight = this.position[2] + baseHeight + endSin * heightScaleNum / heightScaleDen;
         // The first row's near height and the last row's far height set the tops of the near and
         // far walls.
         if (row == 0) {
            nearHeight = startHeight;
         }

         if (row == this.depthTiles - 1) {
            farHeight = endHeight;
         }

         if ((this.edgeFlags & FLAG_WEST_EDGE) != 0) {
            // Each side wall runs from the surface heights at the top down to position[2], with
            // every coordinate scaled by >> 3.
            this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = startHeight >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row + 1 << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = endHeight >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row + 1 << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
            this.edgeCommands[edgeNormalIndex++] = NORMAL_WEST[0];
            this.edgeCommands[edgeNormalIndex++] = NORMAL_WEST[1];
            this.edgeCommands[edgeNormalIndex++] = NORMAL_WEST[2];
         }

         if ((this.edgeFlags & FLAG_EAST_EDGE) != 0) {
            this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = startHeight >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row + 1 << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = endHeight >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row + 1 << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[1] + (row << 10) >> 3;
            this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
            this.edgeCommands[edgeNormalIndex++] = NORMAL_EAST[0];
            this.edgeCommands[edgeNormalIndex++] = NORMAL_EAST[1];
            this.edgeCommands[edgeNormalIndex++] = NORMAL_EAST[2];
         }

         // The count check in the loop condition stops writes when buildSurface left no list.
         for(int col = 0; this.surfaceQuadCount > 0 && col < this.widthTiles; ++col) {
            // Corners go near-left, near-right, far-right, far-left, so each quad is level across
            // x and slopes only along y.
            this.surfaceCommands[surfaceVertexIndex++] = this.position[0] + (col << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[1] + (row << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = startHeight >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[0] + (col + 1 << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[1] + (row << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = startHeight >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[0] + (col + 1 << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[1] + (row + 1 << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = endHeight >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[0] + (col << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = this.position[1] + (row + 1 << 10) >> 3;
            this.surfaceCommands[surfaceVertexIndex++] = endHeight >> 3;
            // There are 16 texels per tile. Each quad starts wrapped at 64 and spans 16 from there,
            // so the texture repeats every 4 tiles.
            this.surfaceCommands[texCoordIndex++] = col * 16 % 64;
            this.surfaceCommands[texCoordIndex++] = (texOffset + row * 16) % 64;
            this.surfaceCommands[texCoordIndex++] = col * 16 % 64 + 16;
            this.surfaceCommands[texCoordIndex++] = (texOffset + row * 16) % 64;
            this.surfaceCommands[texCoordIndex++] = col * 16 % 64 + 16;
            this.surfaceCommands[texCoordIndex++] = (texOffset + row * 16) % 64 + 16;
            this.surfaceCommands[texCoordIndex++] = col * 16 % 64;
            this.surfaceCommands[texCoordIndex++] = (texOffset + row * 16) % 64 + 16;
            // This is the normal of a slope rising endHeight − startHeight over 1024 units of y,
            // tilted against the rise; a flat row gives (0, 0, 1024) before unit().
            scratchNormal.set(0, -(endHeight - startHeight), 1024);
            scratchNormal.unit();
            this.surfaceCommands[surfaceNormalIndex++] = scratchNormal.getX();
            this.surfaceCommands[surfaceNormalIndex++] = scratchNormal.getY();
            this.surfaceCommands[surfaceNormalIndex++] = scratchNormal.getZ();
         }
      }

      // The near wall stands at the water's first y, from position[2] up to nearHeight, facing −y.
      if ((this.edgeFlags & FLAG_NEAR_EDGE) != 0) {
         this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] >> 3;
         this.edgeCommands[edgeVertexIndex++] = nearHeight >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] >> 3;
         this.edgeCommands[edgeVertexIndex++] = nearHeight >> 3;
         this.edgeCommands[edgeNormalIndex++] = NORMAL_SOUTH[0];
         this.edgeCommands[edgeNormalIndex++] = NORMAL_SOUTH[1];
         this.edgeCommands[edgeNormalIndex++] = NORMAL_SOUTH[2];
      }

      // The far wall holds the final vertex and normal slots, so its last writes skip the
      // increment.
      if ((this.edgeFlags & FLAG_FAR_EDGE) != 0) {
         this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] + (this.depthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] + (this.depthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[2] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[0] + (this.widthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] + (this.depthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex++] = farHeight >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[0] >> 3;
         this.edgeCommands[edgeVertexIndex++] = this.position[1] + (this.depthTiles << 10) >> 3;
         this.edgeCommands[edgeVertexIndex] = farHeight >> 3;
         this.edgeCommands[edgeNormalIndex++] = NORMAL_NORTH[0];
         this.edgeCommands[edgeNormalIndex++] = NORMAL_NORTH[1];
         this.edgeCommands[edgeNormalIndex] = NORMAL_NORTH[2];
      }

   }

   public final boolean update(int elapsed, int time) {
      // All vertex data is rebuilt from the absolute time; elapsed is not used.
      this.animateWaves(time);
      return true;
   }

   public final void render(Graphics3D g3d) {
      // Vertices are already world units >> 3, so the layout carries the view alone.
      this.setTransform(0, 0, 0, 0, 0, 0, 0);
      if (this.surfaceQuadCount > 0) {
         g3d.drawCommandList(this.waterTexture, 0, 0, this.layout, this.owner.lightEffect, this.surfaceCommands);
      }
      if (this.edgeQuadCount > 0) {
         g3d.drawCommandList(this.waterTexture, 0, 0, this.layout, this.owner.lightEffect, this.edgeCommands);
      }

   }

   public final void animate(Player player, int time) {
      // Testing both the last and the current position tells entering apart from staying inside.
      boolean wasInside = this.intersectsBox(player.lastPosition[0], player.lastPosition[1], player.lastPosition[2], player.radius);
      boolean isInside = this.intersectsBox(player.position[0], player.position[1], player.position[2], player.radius);
      this.crossingY = 0;
      // On entry over a raised part, the push follows the larger of position[3] and position[4].
      // By sign, index 3 gives 1 or 2 and index 4 gives 3 or 4.
      if (!wasInside && isInside && this.classifyCrossing(player.position[1], player.radius, time) != 0) {
         if (Math.abs(player.position[3]) > Math.abs(player.position[4])) {
            player.knockBack(this, player.position[3] < 0 ? 1 : 2);
         } else {
            player.knockBack(this, player.position[4] < 0 ? 3 : 4);
         }
      }

      int crossing;
      // While the player stays inside, the wave's own code (5 or 6) is passed. An entering call
      // cannot reach this branch, so each call makes at most one knockBack.
      if (wasInside && isInside && (crossing = this.classifyCrossing(player.position[1], player.radius, time)) != 0) {
         player.knockBack(this, crossing);
      }

   }

   public final int getRadius() {
      return this.boundingRadius;
   }
}
