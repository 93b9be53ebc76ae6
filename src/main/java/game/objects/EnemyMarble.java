/*
 * Drives a computer-controlled marble built on Player: it follows a looping list of tile waypoints
 * at idleSpeed and can chase another marble at chaseSpeed. update runs Player.update, passes
 * itself to every Sensor actor, then steers, or ends itself through setState(1) when it falls or
 * its tile is missing. animate handles meeting another marble: a red marble stuns it on touch and
 * finishes, while the others bump it and start chasing only when near their current waypoint.
 * hurtTarget stuns the last marble hit when that is the player and always marks this one done.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import java.io.IOException;
import model3d.Actor;
import model3d.Stage;
import model3d.VectorMath;

public final class EnemyMarble extends Player
{
	/**
	 * World units; waypointRadius is compared on each axis against the distance to the current
	 * waypoint.
	 */
	public  int idleSpeed, sensorRange, waypointRadius, chaseSpeed;;

    /**
     * Tile coordinates, shifted left by 10 in steer; waypoints[0] is the starting tile.
     */
    private int[][] waypoints;
    private int waypointIndex;

    private boolean chasing;
    private Player target;
	/**
	 * The marble last touched, which hurtTarget stuns.
	 */
	private Player lastHit;

    public EnemyMarble(Stage stage, int[][] waypoints, int idleSpeed, int chaseSpeed, int sensorRange, int waypointRadius, byte red)
    {
        super		(stage);
		super.setTile	(waypoints[0]);

        if(model == null){
            try
			{	model = new Figure("/res/marble_black.mbac"); }
			catch (IOException e)
			{ }
        }

        if(red == 1 && redSpot == null){
            try	{ redSpot = new Figure("/res/redspot.mbac"); } catch (Exception e) { }
        }

        this.waypointIndex	  = 0;
        this.target			  = null;
		this.lastHit		  = null;
        this.chasing		  = false;
        this.done			  = false;
        this.idleSpeed		  = idleSpeed;
        this.chaseSpeed		  = chaseSpeed;
        this.sensorRange	  = sensorRange;
        this.waypointRadius	  = waypointRadius;
        this.waypoints		  = waypoints;
        this.red			  = red == 1;
        this.period			  = this.red ? 250 : 500;

		setOffset (512, 512);
		collided	= false;
    }

    public final boolean update(int time, int clock)
    {
		if (done)
		{
			// A finished red marble stays until elapsed reaches 5000 ms before update returns
			// false; the others end at once.
			if (red && elapsed < 5000)
			{
				elapsed += time;
				return true;
			}
			return false;
		}
		else
			if (owner.map.tiles[x][y] == null)
			{
				setState(1);
				return false;
			}
			else
			{
				Actor actor = null;
				boolean result = super.update (time, clock);

				// test against sensors
				for (int i=0; i < owner.actors.size(); i++)
				{
					// Every Sensor actor gets this marble passed to its animate, so sensors can
					// act on it.
					actor = (Actor)owner.actors.elementAt(i);
					if (actor != null && (actor instanceof Sensor))
						((Sensor)actor).animate(this, clock);
				}

				// drop animation?
				if (this.elapsed != 0)
				{
					setState(1);
					result = false;
				}
				else
					if (result)
						steer();
					else
						setState(1); // fall out
				return result;
			}
	}

	private void steer()
	{
		int  dX, dY, speed;
		// chase
		if (chasing && !this.red)
		{
			dX = this.target.position[0] - this.position[0];
			dY = this.target.position[1] - this.position[1];
			speed = this.chaseSpeed;
		}
		// idle
		else
		{
			dX = (this.waypoints[this.waypointIndex][0] <<10) - this.position[0];
			dY = (this.waypoints[this.waypointIndex][1] <<10) - this.position[1];
			speed = this.idleSpeed;
		}
		this.turnTimer = 10000;

		// Each square is scaled down by 1024 to fit in an int, and sqrt gives the root of its input
		// times 1024, so magnitude is the distance. For example, dX = dY = 16000 gives 500000 and a
		// magnitude near 22627.
		int sqrMag = (dX*dX>>10)+(dY*dY>>10);

		// overflow, prevent divide by zero
		if (sqrMag < 0 || sqrMag >= 2796160)
			return;

		// waypoint reached? calculate next
		int magnitude = VectorMath.sqrt(sqrMag);
		// While patrolling, coming within 1000 of the waypoint moves to the next one, wrapping to
		// 0, and leaves steer unchanged for this tick.
		if (this.chasing == false && magnitude < 1000)
		{
			this.waypointIndex++;
			if (waypointIndex >= this.waypoints.length)
				waypointIndex = 0;
		}
		else if (magnitude != 0)
		{
			// Direction scaled to speed. dX 3200 and dY 0 give magnitude 3200 and steer
			// speed.
			this.steer[0] = (dX*speed)/magnitude;
			this.steer[1] = (dY*speed)/magnitude;
		}
	}

    // AI sensor has 'spotted' another marble
    public final void animate(Player other, int time)
    {
		if (other == this || done)
			return;

        int dist[] = { Math.abs(other.position[0]-this.position[0]),
		               Math.abs(other.position[1]-this.position[1]),
					   Math.abs(other.position[2]-this.position[2]) };

		// A red marble never chases; a marble within 500 on both x and y is stunned for 300, and
		// this one is then done.
		if (this.red)
		{
            // proximity check
            if (dist[0] < 500 && dist[1] < 500)
			{
				other.stun(300);
				other.playAnim(3, false);
				owner.controller.play(23, 10);
                this.elapsed = 0;
				this.lastHit = other;
                this.done = true;
			}
		}
		else
			// ignore if too far away
			if (dist[0] >= this.sensorRange || dist[1] >= this.sensorRange || dist[2] >= this.sensorRange)
                return;

            else
			{
				this.chasing = false;

				int sqrMag =  (dist[0]*dist[0]>>10)
							+ (dist[1]*dist[1]>>10)
							+ (dist[2]*dist[2]>>10);

				// overflow, prevent divide by zero
				if (sqrMag < 0 || sqrMag >= 2796160)
					return;

				// bump away
				int mag = VectorMath.sqrt(sqrMag);
				// Closer than 1000 in 3D bumps the other marble through collide with that
				// distance.
				if (mag < 1000)
				{
					other.collide(this, mag);
					this.lastHit = other;
				}

				int dWp[] = {	Math.abs((this.waypoints[this.waypointIndex][0] <<10)-this.position[0]),
								Math.abs((this.waypoints[this.waypointIndex][1] <<10)-this.position[1])	};

				// chase
				if (dWp[0] < this.waypointRadius && dWp[1] < this.waypointRadius)
				{
					this.chasing = true;
					this.target	 = other;
					this.lastHit = other;
				}
				else
					this.chasing = false;
			}
    }

	// AI sensor triggers another actor
    public final void collide(Sensor sensor)   { hurtTarget(2000); }

    protected final void setState(int newState)
	{
		switch (newState)
		{
		case 1:
			// A fall stuns the last hit for 1000.
			hurtTarget(1000); // drop
			break;
		}
	}

	private void hurtTarget(int duration)
	{
		// Stuns only when not yet done and the last marble hit is the player; done is set either
		// way, so later calls stun nothing.
		if (!this.done)
			if (lastHit == owner.player)
			{
				if (red)
					owner.controller.play(23, 60);
				else
					if (lastHit == owner.player)
						owner.controller.play(15 + (owner.random.nextInt()%2==0 ? 0 : 1), 60);

				this.lastHit.stun(duration);
			}
        this.done		 = true;
	}

	public final void setVisible(boolean visible, int[] from)
    {
        super.setVisible(visible, from);

        if(!visible || this.done)
            return;

		// check distance
		int dist = Stage.distance(this.position, from);

		// A visible marble that is neither red nor done and lies within 10240 of the viewpoint
		// plays cue 3 unless it is already playing.
		if (dist < 10240)
			if (!red)
				if (!owner.controller.isPlaying(3))
					owner.controller.play(3, 10);
	}

}
