package game.objects;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import model3d.Actor;
import model3d.Stage;

/**
 * An invisible rectangle that calls player.onRegion on every animate call while the player's x
 * and y fall inside, not only on entry.
 */
public final class RegionTrigger extends Actor {
   int[] bounds = new int[4];
   int triggerId;

   public RegionTrigger(Stage stage, int[] area, int triggerId) {
      super(stage);
      this.bounds[0] = area[0];
      this.bounds[1] = area[1];
      // Ends are exclusive: area holds x, y, width and height, so an area 2 wide from x 5 covers 5
      // and 6.
      this.bounds[2] = area[0] + area[2];
      this.bounds[3] = area[1] + area[3];
      this.position[0] = this.bounds[0] << 10;
      this.position[1] = this.bounds[1] << 10;
      this.position[2] = this.owner.map.tiles[this.bounds[0]][this.bounds[1]].getHeight(512, 512);
      this.triggerId = triggerId;
   }

   public final boolean update(int elapsed, int time) {
      return true;
   }

   public final void render(Graphics3D g3d) {
   }

   public final void animate(Player player, int time) {
      if (this.bounds[0] <= player.x && player.x < this.bounds[2] && this.bounds[1] <= player.y && player.y < this.bounds[3]) {
         player.onRegion(this);
      }

   }
}
