/*
 * A controllable ball that remembers the last safe cell it stood on and respawns there. setTile
 * places it and makes that cell the checkpoint, and update moves the checkpoint while the ball
 * rests low on flagged cells. setState(1) brings the ball back to the checkpoint with its motion
 * cleared. push turns steering input into steer, scaled by speed and state, and animate tests
 * contact with another player; the other handlers react to launches, pickups, sensors and stage
 * events, with sounds only for the stage's own player.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import model3d.Stage;
import model3d.Tile;
import model3d.VectorMath;

public final class Marble2 extends Player {

    /**
     * Checkpoint cell read by setState(1); set by setTile and refreshed in update.
     */
    public int tileX, tileY;

    public Marble2(Stage owner) {
        super(owner);
        maxSpeed = 500;
        movable = true;
        try {
            this.model = new Figure("/res/marble_red.mbac");
        } catch (Exception e) {
        }
    }

    public final void setTile(int[] tile) {
        super.setTile(tile);
        // Clears the launch and cheer latches so kick and the fall sound work again after
        // placement.
        launchTime = -1;
        launched = false;
        cheering = false;
        tileX = tile[0];
        tileY = tile[1];
        Tile currentCell = owner.map.tiles[tileX][tileY];
        // The start height sits above the cell's centre height by (maxSpeed << 10) / weights[2].
        // With maxSpeed 500 the numerator is 512000, and a zero weights[2] would throw
        // ArithmeticException.
        int lift = (maxSpeed << 10) / weights[2];
        if (currentCell != null)
            position[2] = lift + currentCell.getHeight(512, 512);
    }

    protected final void setState(int state) {
        switch (state) {
            // The requested state 1 ends as internal state 4, with respawnTime stamped from age;
            // any other value is ignored.
            case 1:
                this.x = tileX;
                this.y = tileY;
                setOffset(512, 512);
                owner.resetState();
                // Cell coordinates are in 1024ths of a tile, so +512 is the cell centre; x 3 gives
                // 3584.
                position[0] = (x << 10) + 512;
                position[1] = (y << 10) + 512;
                // Indices 3 to 5 are cleared so no motion carries over from before the respawn;
                // position[2] is left as it is.
                position[3] = 0;
                position[4] = 0;
                position[5] = 0;
                turn = -1;
                lastTurn = -1;
                dead = false;
                this.state = 4;
                respawnTime = age;
                owner.setCamera(1, 0, 0, 0, 1250, 1, 1);
                break;

            default:
        }
    }

    public final boolean update(int elapsed, int time) {
        super.update(elapsed, time);
        // Before launch, the elapsed time counts cooldown down; kick() needs it to be
        // non-negative again.
        if (!launched) cooldown += elapsed;
        Tile currentCell = owner.map.tiles[this.x][this.y];
        // Plays one of two sounds once the ball has dropped more than 1024 below jumpY. cheering
        // latches it, and in this class only setTile clears it. nextInt() % 2 can be -1, 0 or 1,
        // and only 0 picks sound 15.
        if (this == owner.player && dead && cheering == false) {
            if (jumpY - position[2] > 1024) {
                owner.controller.play(owner.random.nextInt() % 2 == 0 ? 15 : 16, 60);
                cheering = true;
            } else if (jumpY - position[2] > 1024 && !owner.controller.isPlaying(21)) {
                owner.controller.play(21, 90);
                cheering = true;
            }
        }
        if (!dead && currentCell != null) {
            // A new checkpoint needs a live ball in state 0, 2 or 7, a cell with flag bit 4, and
            // position[0] - position[1] within the footprint's X range.
            if ((state == 0 || state == 2 || state == 7)
                    && (currentCell.flags & 4) == 4
                    && this.footprint.minX <= (position[0] - position[1])
                    && this.footprint.maxX >= (position[0] - position[1])) {
                // The low 10 bits are the offset inside the cell, so x = 3584 samples at 512, the
                // cell centre.
                short underfoot = currentCell.getHeight(position[0] & 1023, position[1] & 1023);
                // The checkpoint only moves while the ball is within 1024 of the surface, not
                // while it is high above the cell.
                if (position[2] < underfoot + 1024) {
                    tileX = this.x;
                    tileY = this.y;
                }
            }
        }
        return true;
    }

    public final void push(int pushX, int pushY, int dir) {
        turn = dir;
        if (speed > 2400) {
            // A negative dot product with the velocity in position[3], position[4] means the push
            // opposes current motion. Above speed 2400 that braking push is tripled.
            if (pushX * position[3] + pushY * position[4] < 0) {
                steer[0] = pushX * 3;
                steer[1] = pushY * 3;
            } else {
                steer[0] = pushX;
                steer[1] = pushY;
            }
        } else {
            steer[0] = pushX;
            steer[1] = pushY;
        }
        // State scaling comes after the braking boost, so an opposing push of 100 at speed 3000
        // becomes 150 in state 2 and 600 in state 7. The right shift rounds negatives down, so -3
        // becomes -2.
        if (state == 2) {
            steer[0] = steer[0] >> 1;
            steer[1] = steer[1] >> 1;
        } else if (state == 7) {
            steer[0] = steer[0] << 1;
            steer[1] = steer[1] << 1;
        }
    }

    public final void animate(Player other, int t) {
        int diffX = Math.abs(other.position[0] - position[0]);
        int diffY = Math.abs(other.position[1] - position[1]);
        int diffZ = Math.abs(other.position[2] - position[2]);
        // The 1200 box per axis skips the square root for distant players. Each squared term is
        // shifted right by 10, so 1200 * 1200 contributes 1406.
        if (diffX <= 1200 && diffY <= 1200 && diffZ <= 1200) {
            int distance = VectorMath.sqrt((diffX * diffX >> 10) + (diffY * diffY >> 10) +
                    (diffZ * diffZ >> 10));
            if (distance < 1000) other.collide(this, distance);
        }
    }

    public final void kick(int power) {
        // Launch needs a live, unfrozen, unlaunched ball whose cooldown has climbed back to 0 or
        // more. Steering is cleared so earlier input does not bend the launch.
        if (!dead && !frozen && cooldown >= 0 && !launched) {
            state = 6;
            setTimer(power);
            launched = true;
            launchTime = age;
            steer[0] = 0;
            steer[1] = 0;
            turn = 0;
            if (this == owner.player && !owner.controller.isPlaying(18)) {
                owner.controller.play(18, 100);
            }
        }
    }

    public final void pickUp(int bonusIndex) {
        if (!dead && !frozen) {
            owner.collect(bonusIndex);
            if (this == owner.player && !owner.controller.isPlaying(29)) {
                owner.controller.play(29, 20);
            }
        }
    }

    public final void onRegion(RegionTrigger region) {
        // Regions act only while frozen, and the region's triggerId becomes the timer value.
        if (frozen) {
            setTimer(region.triggerId);
            if (this == owner.player && !owner.controller.isPlaying(5)) {
                owner.controller.play(5, 90);
            }
        }
    }

    public final void collide(Sensor sensor) {
        // Contacts while already in state 1 are ignored. Otherwise the state is set directly, not
        // through setState, and expiry lands Sensor.DELAY after the current age.
        if (state == 1) return;
        dead = false;
        state = 1;
        this.expiry = age + Sensor.DELAY;
        this.sensor = sensor;
        setTimer(sensor.data[0]);
        if (this == owner.player && !owner.controller.isPlaying(27)) {
            owner.controller.play(27, 50);
        }
    }

    public final void activate() {
        halt();
    }

    public final void notifyMessage(int eventId) {
        // Ids 0 to 3 set a 1500 timer, jump, play animation 6 and fall. Case 3 runs into the empty
        // default, and other ids do nothing.
        switch (eventId) {
            case 0:
                setTimer(1500);
                if (this == owner.player) {
                    owner.controller.play(32, 90);
                }
                break;
            case 1:
                jump();
                break;
            case 2:
                playAnim(6, true);
                if (this == owner.player) {
                    owner.controller.play(32, 90);
                }
                break;
            case 3:
                fall();

            default:
        }
    }
}
