/*
 * Places a catapult at a tile in one of four facings and launches a player who steps near its
 * centre while it is idle. animate sets state 1 and calls launch. update then advances the firing
 * animation until it returns to state 0, and render poses the shared model at the current frame.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.IOException;

import model3d.Actor;
import model3d.Stage;

public final class Catapult extends Actor {
   public int[] triggerBox;
   public int[] centerPosition;
   private int state;
   private int frame;
   private int facing;
   private static Figure catapultFigure;
   private static ActionTable catapultActions;

   public Catapult(Stage stage, int[] placement, int[] trigger) {
      super(stage);

      try {
         if (catapultFigure == null) {
            catapultFigure = new Figure("/res/catapult.mbac");
            catapultActions = new ActionTable("/res/catapult.mtra");
         }
      } catch (IOException e) {
      }

      this.centerPosition = new int[3];
      this.position[0] = placement[0] << 10;
      this.position[1] = placement[1] << 10;
      // The cases put the launch centre 1024 or 3072 units in and the model anchor 1024 and 2048
      // in, with facing in quarter turns of 1024. Cases 2 and 3 read the height at the far edge
      // (1023) of the tile three cells along. Any other value leaves centerPosition at zero.
      switch(placement[2]) {
      case 0:
         this.centerPosition[0] = this.position[0] + 1024;
         this.centerPosition[1] = this.position[1] + 1024;
         this.position[0] += 1024;
         this.position[1] += 2048;
         this.position[2] = this.owner.map.tiles[placement[0]][placement[1]].getHeight(0, 0);
         this.facing = 0;
         break;
      case 1:
         this.centerPosition[0] = this.position[0] + 1024;
         this.centerPosition[1] = this.position[1] + 1024;
         this.position[0] += 2048;
         this.position[1] += 1024;
         this.position[2] = this.owner.map.tiles[placement[0]][placement[1]].getHeight(0, 0);
         this.facing = 3072;
         break;
      case 2:
         this.centerPosition[0] = this.position[0] + 1024;
         this.centerPosition[1] = this.position[1] + 3072;
         this.position[0] += 1024;
         this.position[1] += 2048;
         this.position[2] = this.owner.map.tiles[placement[0]][placement[1] + 3].getHeight(0, 1023);
         this.facing = 2048;
         break;
      case 3:
         this.centerPosition[0] = this.position[0] + 3072;
         this.centerPosition[1] = this.position[1] + 1024;
         this.position[0] += 2048;
         this.position[1] += 1024;
         this.position[2] = this.owner.map.tiles[placement[0] + 3][placement[1]].getHeight(1023, 0);
         this.facing = 1024;
      }

      // The launch centre sits 128 below the ground height and the model sits 820 below it.
      this.centerPosition[2] = this.position[2] - 128;
      this.position[2] -= 820;
      this.triggerBox = new int[4];
      this.triggerBox[0] = trigger[0];
      this.triggerBox[1] = trigger[1];
      this.triggerBox[2] = trigger[2];
      this.triggerBox[3] = trigger[3];
      this.state = 0;
   }

   public final boolean update(int elapsed, int time) {
      if (this.state == 1) {
         // The quotient is taken before multiplying, so a frame count of 655360 advances 131 per
         // ms, or 6550 per 50 ms update, and the animation finishes in about 5000 ms.
         this.frame += catapultActions.getNumFrames(0) / 5000 * elapsed;
         // Reaching the end re-arms animate at frame 0.
         if (this.frame >= catapultActions.getNumFrames(0)) {
            this.state = 0;
            this.frame = 0;
         }
      }

      return true;
   }

   public final void render(Graphics3D g3d) {
      catapultFigure.setPosture(catapultActions, 0, this.frame);
      this.setTransform(this.position[0], this.position[1], this.position[2], 0, 0, this.facing, 0);
      g3d.renderFigure(catapultFigure, 0, 0, this.layout, this.owner.lightEffect);
   }

   public final void animate(Player player, int time) {
      // Only an idle catapult fires. The x-y test is strict at ±768 around centerPosition, a
      // 1536-unit square, and height is not checked.
      if (this.state == 0 && player.position[0] < this.centerPosition[0] + 768 && player.position[0] > this.centerPosition[0] - 768 && player.position[1] < this.centerPosition[1] + 768 && player.position[1] > this.centerPosition[1] - 768) {
         this.state = 1;
         player.launch(this);
      }

   }
}
