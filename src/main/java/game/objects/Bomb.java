/*
 * Places a bomb at a tile centre that arms when the marble comes near, counts down and then goes
 * off. animate moves state from 0 (waiting) to 1 (counting) when the marble is close, and applies
 * the blast once the timer is spent. update runs the countdown, switches to state 2, plays a cue,
 * calls owner.spawn just above the bomb and advances the animation frame. render draws the shared
 * figure until state 2. Clearing active makes update return false.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Stage;

public final class Bomb extends Actor
{
	public byte state;
	private int timer;
	private boolean active;
    private static Figure bombModel;
	private static ActionTable bombActions;

	private int frame;

	public Bomb(Stage stage, int[] position, int timer)
    {
        super(stage);
		// The figure and action table are static, so they load once for all bombs; a load failure
		// is swallowed and leaves them null.
		if (bombModel == null)
		{
			try
			{
				bombActions = new ActionTable ("/res/bomb.mtra" );
				bombModel	= new Figure      ("/res/bomb.mbac" );
			}
			catch (Exception e)
			{
			}
		}
		placeAt(position);

		this.timer	 = (timer < 0 ? -timer : timer);
		this.state	 = 0;
		this.active = true;
		this.frame	= owner.random.nextInt(bombActions.getNumFrames(this.state));
	}

	private void placeAt(int[] position)
	{
        // Tile indices shift left by 10 (times 1024) and gain 512 to reach the tile centre, so
        // tile 3 gives 3584.
        this.position[0] = (position[0] <<10) + 512;
        this.position[1] = (position[1] <<10) + 512;

        this.position[2] = this.owner.map.tiles[position[0]][position[1]].getHeight(512, 512);
    }

	public final boolean update (int time, int clock)
	{
		if (state == 1)
		{
			if (timer > 0)
			{
				timer -= time;
			}
			else
            {
                this.state = 2;
                owner.controller.play(6, 90);
				owner.spawn (0, position[0], position[1], this.position[2] + 128, 1000, 0, 0);
            }
		}

        if(state != 2)
		{
			frame += time * (bombActions.getNumFrames(state) / 1500);

			if(frame >= bombActions.getNumFrames(state))
	            frame = frame % bombActions.getNumFrames(state);
		}

		return active;
	}

    public final void render(Graphics3D g3d)
    {
		if (state != 2)
		{
			// render animation/model
	        setTransform(position[0], position[1], this.position[2] + 128, 0,0,0, 0);
			bombModel.setPosture(bombActions, state, frame);
			g3d.renderFigure(bombModel, 0, 0, layout, owner.lightEffect);
		}
    }

	public final void animate(Player marble, int time)
	{
		switch (state)
		{
		case 0:
			{
			int distance = Stage.distance(marble.position, this.position);
			if (distance < 1024)
			{
				// Arming replaces the timer given to the constructor with 800.
				this.timer = 800;
				this.state = 1;
                owner.controller.play(28, 70);
				return;
			}
			}
			break;

		case 1:
		case 2:
			// activated?
			if (timer <= 0)
			{
				// Runs once the countdown is spent: within 3072 the marble explodes, further away
				// it is only stunned for 250, and either way the bomb deactivates.
				int dist = Stage.distance(marble.position, this.position);

				// hit 'im
				if (dist < 3072)
					marble.explode();
				else
					marble.stun(250);

				active = false;
			}
			break;
		}
    }

}
