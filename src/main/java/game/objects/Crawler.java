/*
 * Moves a creature inside a rectangle of tiles, choosing a random step, a rear, or a
 * rise-chase-descend sequence whenever it has idled 750 ms. update runs a state machine (0 idle, 1
 * to 4 steps south, north, west and east, 5 rear, 6 rise, 7 move while raised, 8 descend) and
 * advances the animation. setState resets the timers and picks the action and heading for each
 * state. animate reacts to the marble touching it by sending a message code. A big crawler instead
 * becomes alerted, is drawn with the redSpot figure, and update ends it 5000 ms later.
 */
package game.objects;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import model3d.Actor;
import model3d.Stage;

public final class Crawler extends Actor
{
	/**
	 * Walkable range in world units, inclusive, from the centre of the first tile to the centre of
	 * the last; baseHeight is the start tile's ground height, which rising and descending measure
	 * against.
	 */
	private int minX, minY, maxX, maxY, baseHeight;
	/**
	 * Used both as world units per ms in state 7 and as a factor in the animation rate.
	 */
	private int speed;

	public int state;
	/**
	 * State before the last setState, which the idle picker may repeat; -1 forces a fresh random
	 * choice.
	 */
	private int prevState;
	private int heading;
	private int scale;

	private int frameTime;
	/**
	 * Index into the action table: 0 for idle and steps, 1 rear, 2 rise, 3 raised move, 4 descend.
	 */
	private int actionIndex;

	private int stateTime;
	private boolean big, alerted;
    private static Figure crawlerModel;
	private static ActionTable crawlerActions;

    public Crawler(Stage stage, int[] position, byte speed, byte big)
    {
        super(stage);

        if (crawlerModel == null)
		{
            try
			{
				Texture tex = new Texture ("/res/crawler.bmp", true);
				crawlerActions = new ActionTable ("/res/crawler.mtra" );
                crawlerModel   = new Figure      ("/res/crawler.mbac" );
				crawlerModel.setTexture(tex);
            }
			catch (Exception e) { }
        }

        // redSpot is loaded only when a big crawler is built.
        if (big == 1 && redSpot == null)
		{
            try
			{
				redSpot = new Figure ("/res/redspot.mbac" );
            }
			catch (Exception e) { }
        }

        // set tile boundaries
        // also turn position into world coordinates. multiply by 1024
        // these are needed for translating the movements into global coords.
        minX = position[0] << 10;
        minY = position[1] << 10;
        // position[2] and position[3] are the width and height in tiles. Start tile x 2 with width
        // 3 gives minX 2560 and maxX 4608, the centres of tiles 2 and 4.
        maxX = minX + (position[2] << 10);
        maxY = minY + (position[3] << 10);

        // offset so position is at center of tile
        minX += 512;
        minY += 512;
        maxX -= 512;
        maxY -= 512;

        this.position[0] = minX;
        this.position[1] = minY;

        this.position[2] = this.owner.map.tiles[position[0]][position[1]].getHeight(512, 512);
        this.baseHeight = this.position[2];

        this.speed = speed;
        alerted = false;

        setState(0);

        this.prevState = 0;
		this.scale = big == 1 ? 2048 : 0;
        this.big = big == 1;
    }

    /**
     * Codes passed to marble.notifyMessage from animate.
     */
    public static int MSG_RETREAT = 0;
	public static int MSG_ATTACK	= 2;
	public static int MSG_HIT = 3;

	public final boolean update (int time, int clock)
	{
		stateTime += time;

		// An alerted big crawler stops acting; animate reset stateTime, so it stays 5000 ms and
		// then update returns false.
		if (big && alerted)
		{
			if (stateTime < 5000)
				return true;

			return false;
		}

        if (state == 0 && stateTime > 750)
		{
			// pick an action
			int action;
			if (this.big == false)
			{
				// get more aggressive when player enters
				if ((owner.player.state == 2 || owner.player.state == 0)
				 && owner.player.position[0] > minX-512 && owner.player.position[0] < maxX+512
				 && owner.player.position[1] > minY-512 && owner.player.position[1] < maxY+512)
				{
					action = owner.random.nextInt(3) == 0 ? 5 : 6;
				}
				else
				{
					// roll can be any int, so roll <= 0x2AAAAAAA holds for about two thirds of
					// values (every negative plus about a third of the positives); otherwise the
					// previous state repeats, so a crawler tends to keep stepping the same way.
					int roll = owner.random.nextInt();
					if (prevState == -1 || roll <= 0x2AAAAAAA)
					{
						action = owner.random.nextInt(6);
					}
					else
					{
						action = prevState;
					}
				}
			}
			else
				action = owner.random.nextInt(6);

			// A step is taken only if a full tile, or half a tile for a big crawler, still fits
			// inside the range; otherwise the choice falls through, and a blocked step idles.
			if (action == 4 && (this.position[0] + 1024 <= maxX || big && this.position[0] + 512 <= maxX))
				setState(4);
			else
				if (action == 3 && (this.position[0] - 1024 >= minX || big && this.position[0] - 512 >= minX))
					setState(3);
				else
					if (action == 1 && (this.position[1] + 1024 <= maxY || big && this.position[1] + 512 <= maxY))
						setState(1);
					else
						if (action == 2 && (this.position[1] - 1024 >= minY || big && this.position[1] - 512 >= minY))
							setState(2);
						else
						{
							if (action == 5)
								setState(5);
							else if (action == 6)
							{
								setState(6);
								// figure out what direction we should be moving in
								if (owner.player.position[1] > this.position[1])
								{
										this.movingSouth = true;
										this.movingNorth = false;
								}
								else
								{
									if (owner.player.position[1] < this.position[1])
									{
										this.movingSouth = false;
										this.movingNorth = true;
									}
									else
									{
										this.movingSouth = false;
										this.movingNorth = false;
									}
								}

								if (owner.player.position[0] > this.position[0])
								{
									this.movingWest = false;
									this.movingEast = true;
								}
								else if (owner.player.position[0] < this.position[0])
								{
									this.movingWest = true;
									this.movingEast = false;
								}
								else
								{
									this.movingEast = false;
									this.movingWest = false;
								}
							}
							else
							{
								setState(0);
							}

							// Forces the next pick to be random instead of repeating.
							prevState = -1;
						}
        }

		// Each axis moves speed*time units toward the player, e.g. speed 2 over 50 ms gives 100.
		// It snaps to the centre of the player's tile once it passes it and stops at the range
		// edges; when no axis is still moving, the crawler starts to descend.
		if (state == 7)
		{
			// move while raised
			if (this.movingEast)
			{
				this.position[0] += 1 * speed * time;

				if (this.position[0] >= owner.player.position[0])
				{
					// Clearing the low 10 bits gives the tile's start, and 512 more its centre:
					// 5000 becomes 4608.
					this.position[0] = (owner.player.position[0] &~0x3ff) + 512;
					this.movingEast = false;
				}
			}
			else
			{
				if (this.movingWest)
				{
					this.position[0] -= 1 * speed * time;

					if (this.position[0] <= owner.player.position[0])
					{
						this.position[0] = (owner.player.position[0] &~0x3ff) + 512;
						this.movingWest = false;
					}
				}
			}

			if (this.position[0] >= maxX)
			{
				this.position[0] = maxX;
				this.movingEast = false;
				this.movingWest = false;
			}

			if (this.position[0] <= minX)
			{
				this.position[0] = minX;
				this.movingWest = false;
				this.movingEast = false;
			}

			if (this.movingSouth)
			{
				this.position[1] += 1 * speed * time;

				if (this.position[1] >= owner.player.position[1])
				{
					this.position[1] = (owner.player.position[1] &~0x3ff) + 512;
					this.movingSouth = false;
				}
			}
			else
			{
				if (this.movingNorth)
				{
					this.position[1] -= 1 * speed * time;

					if (this.position[1] <= owner.player.position[1])
					{
						this.position[1] = (owner.player.position[1] &~0x3ff) + 512;
						this.movingNorth = false;
					}
				}
			}

			if (this.position[1] >= maxY)
			{
				this.position[1] = maxY;
				this.movingSouth = false;
				this.movingNorth = false;
			}

			if (this.position[1] <= minY)
			{
				this.position[1] = minY;
				this.movingNorth = false;
				this.movingSouth = false;
			}

			if (movingSouth==false && movingNorth==false && movingWest==false && movingEast==false)
			{
				setState(8);
			}
        }

		else if (state == 6)
		{
			// Rises fast near the ground and slower higher up, at 5, then 3, then 1 units per ms
			// past 1024 and 1536 above base, and is clamped at 2048, where the raised move begins.
			if (this.position[2] < this.baseHeight + 1024)
			{
				this.position[2] += 5 * time;
			}
			else
			{
				if (this.position[2] < this.baseHeight + 1536)
				{
					this.position[2] += 3 * time;
				}
				else
				{
					this.position[2] += 1 * time;
				}
			}

			if (this.position[2] > this.baseHeight + 2048)
			{
				this.position[2] = this.baseHeight + 2048;
				setState(7);
			}
        }

		else if (state == 8)
		{
			// Mirrors the rise with the same speed bands, lands exactly on baseHeight, and returns
			// to idle with a fresh random pick.
			if (this.position[2] <= this.baseHeight + 1024)
			{
				this.position[2] -= 5 * time;
			}
			else
			{
				if (this.position[2] <= this.baseHeight + 1536)
				{
					this.position[2] -= 3 * time;
				}
				else
				{
					this.position[2] -= 1 * time;
				}
			}

			if (this.position[2] <= this.baseHeight)
			{
				this.position[2] = this.baseHeight;
				setState(0);
 				prevState = -1;
			}
        }

        if (state != 0)
		{
            frameTime += time * speed * (crawlerActions.getNumFrames(actionIndex)/2000);

            // When the action's frames run out, a step commits its move by 1024 (512 when big) and
            // idles, while states 6 to 8 hold the last frame until their height or movement logic
            // changes state.
            if(frameTime >= crawlerActions.getNumFrames(actionIndex))
			{
                switch(this.state){
				case 1: // S
					this.position[1] += big ? 512 : 1024;
                    setState(0);

					return true;

				case 2: // N
					this.position[1] -= big ? 512 : 1024;
					setState(0);

					return true;

				case 3: // W
					this.position[0] -= big ? 512 : 1024;
					setState(0);

					return true;

				case 4: // E
					this.position[0] += big ? 512 : 1024;
					setState(0);

					return true;

				case 5: // REAR
					setState(0);

					return true;

				case 6: // up
					frameTime = crawlerActions.getNumFrames(actionIndex);
					break;

				case 7: // move while raised
					frameTime = crawlerActions.getNumFrames(actionIndex);
					break;

				case 8: // down
					frameTime = crawlerActions.getNumFrames(actionIndex);
					break;
				}
            }
        }

		return true;
    }

	/**
	 * Resets both timers and remembers the old state before switching. By the case labels, heading
	 * runs 0 north, 1024 east, 2048 south and 3072 west.
	 */
	private void setState(int newState)
    {
        frameTime = 0;
        stateTime = 0;
        prevState = state;
		state = newState;

        switch (state)
		{
		case 0: // IDLE
			actionIndex = 0;
			heading = 0;
			break;

		case 4: // E
			actionIndex = 0;
			heading = 1024;
			break;

		case 3: // W
			actionIndex = 0;
			heading = 3072;
			break;

		case 1: // S
			actionIndex = 0;
			heading = 2048;
			break;

		case 2: // N
			actionIndex = 0;
			heading = 0;
			break;

		case 5: // REAR
			actionIndex = 1;
			heading = 0;
			break;

		case 6: // up
			actionIndex = 2;
			{
			// The heading is a diagonal chosen by the signs of the offset to the player, and the
			// first case that fits wins. Both offsets zero face 1536; a zero dX with a negative dY
			// matches no case and keeps the old heading.
			int dX = this.position[0] - owner.player.position[0];
			int dY = this.position[1] - owner.player.position[1];

			// face the player
			if (dX >= 0 && dY >= 0)
				heading = 1536;
			else if (dX <= 0 && dY >= 0)
				heading = 2560;
			else if (dX > 0 && dY < 0)
				heading = 512;
			else if (dX < 0 && dY < 0)
				heading = 3584;
			}
			break;

		// States 7 and 8 keep the heading set when rising.
		case 7: // move while raised
			actionIndex = 3;
			break;

		case 8: // down
			actionIndex = 4;
			break;
		}
    }

    private boolean movingSouth, movingNorth, movingWest, movingEast;

	public final void render(Graphics3D g3d)
    {
		crawlerModel.setPosture(crawlerActions, actionIndex, frameTime);
		setTransform(position[0], position[1], position[2], 0,0, heading, scale);
		// An alerted big crawler is drawn with the redSpot figure in place of its own.
		g3d.renderFigure(alerted && big ? redSpot : crawlerModel, 0, 0, layout, owner.lightEffect);
    }

	public final void animate(Player marble, int time)
	{
		// Only a marble within 1012 units on both axes counts as touching.
		if (marble.position[0] < this.position[0]-1012 || marble.position[0] > this.position[0]+1012 || marble.position[1] < this.position[1]-1012 || marble.position[1] > this.position[1]+1012)
			return;

		if (big)
		{
			if (alerted)
				return;

			// Alerts only once, restarting stateTime so that update's 5000 ms wait begins.
			alerted	 = true;
			stateTime	= 0;
			marble.notifyMessage(MSG_ATTACK);
			return;
		}

		// A crawler raised more than 550 above base passes over the marble.
		if (this.position[2] > this.baseHeight + 550)
			return;

		// While descending it sends retreat instead of hit.
		if (this.state == 8)
		{
			marble.notifyMessage(MSG_RETREAT);
			return;
		}

		marble.notifyMessage(MSG_HIT);
    }

	public final int getRadius()
	{
		return 200;
	}

    public final void setVisible(boolean visible, int[] from)
    {
        super.setVisible(visible, from);

		if (!visible)
			return;

		// check distance
		int dist = Stage.distance(this.position, from);

		// Within ten tiles, a small crawler plays cue 12 unless it is already playing.
		if (dist < 10240)
			if (!big)
				if (!owner.controller.isPlaying(12))
					owner.controller.play(12, 10);
    }
}
