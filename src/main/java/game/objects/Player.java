package game.objects;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import model3d.Actor;
import model3d.Interpolator;
import model3d.Stage;
import model3d.Tile;
import model3d.TileMap;
import model3d.VectorMath;

/**
 * A marble. position holds x, y, z (the centre, one radius above the ground) and the velocity vx,
 * vy, vz in world units per 1024 ms; a tile is 1024 units. It rolls where steer pushes it, down
 * slopes, stops at walls, and falls where there is no tile. States: 0 rolling, 1 touching a sensor,
 * 2 slowed, 4 respawning, 6 flying from a catapult, 7 sped up.
 */
public abstract class Player extends Actor {
    /**
     * The range of x - y that the level covers, in world units.
     */
    public static final class Bounds {
        public int minX, maxX;
    }

    public int x, y;
    public int state;
    public int speed;
    public int radius = 512;
    public int[] lastPosition = new int[ 3 ];
    public int[] steer = new int[ 2 ];
    public boolean dead, frozen, done, red, movable;

    protected Figure model;
    protected int maxSpeed = 400;
    /**
     * Rolling drag (1024ths of the speed lost per second), gravity (units per second squared), and
     * the divisor that makes (maxSpeed << 10) / weights[2] lift a 500-speed marble one radius.
     */
    protected int[] weights = { 512, 6144, 1000 };
    protected Bounds footprint = new Bounds();

    /**
     * age is the marble's own clock in ms; expiry, respawnTime and launchTime are times on it.
     */
    protected int age, expiry, respawnTime, launchTime = -1;
    protected int turn = -1, lastTurn = -1, turnTimer, cooldown, jumpY;
    protected int elapsed, period = 500;
    protected boolean launched, cheering, collided;
    protected Sensor sensor;

    private int timer = -1;
    private int lastElapsed;
    private int action, actionTime, roll;
    private boolean actionLoop;
    private int[] flightStart = new int[ 3 ];
    private int[] landing = new int[ 2 ];
    private int[] drawn = new int[ 6 ];
    private int[] normal = new int[ 3 ];
    private int[] corrected = new int[ 2 ];
    private int[] edges = new int[ 2 ];
    private static final int[] EDGE_MODES = { 2, 2 };
    private static Interpolator interpolator = new Interpolator( 6 );

    public Player( final Stage owner ) {
        super( owner );
        position = new int[ 6 ];
        footprint.minX = -( owner.height << 10 );
        footprint.maxX = owner.width << 10;
    }

    /**
     * 1 asks the marble to leave the play: Marble2 respawns, EnemyMarble gives up.
     */
    protected abstract void setState( int state );

    public abstract void collide( Sensor sensor );

    /**
     * Puts the marble at rest on the centre of tile {x, y}.
     */
    public void setTile( final int[] tile ) {
        x = tile[ 0 ];
        y = tile[ 1 ];
        position[ 0 ] = ( x << 10 ) + 512;
        position[ 1 ] = ( y << 10 ) + 512;
        final Tile t = tileMap.tiles[ x ][ y ];
        position[ 2 ] = ( t == null ? 0 : t.getHeight( 512, 512 ) ) + radius;
        position[ 3 ] = position[ 4 ] = position[ 5 ] = 0;
        state = 0;
        dead = false;
        elapsed = 0;
        jumpY = position[ 2 ];
    }

    public final void setOffset( final int offsetX, final int offsetY ) {
        position[ 0 ] = ( x << 10 ) + offsetX;
        position[ 1 ] = ( y << 10 ) + offsetY;
    }

    public void push( final int pushX, final int pushY, final int dir ) {
        turn = dir;
        steer[ 0 ] = pushX;
        steer[ 1 ] = pushY;
    }

    /**
     * One timer ends whatever the marble is timed in: a stun, a sensor, a speed state or a flight.
     * 0 ends it on the next step.
     */
    public final void setTimer( final int ms ) {
        timer = ms;
    }

    public final void halt() {
        position[ 3 ] = position[ 4 ] = 0;
        steer[ 0 ] = steer[ 1 ] = 0;
    }

    public final void jump() {
        if ( !dead && position[ 5 ] == 0 ) {
            jumpY = position[ 2 ];
            position[ 5 ] = 3072;
        }
    }

    /**
     * Starts the drop: the marble falls through everything and leaves the play after 1500 ms.
     */
    public final void fall() {
        if ( !dead ) {
            dead = true;
            elapsed = 1;
            jumpY = position[ 2 ];
        }
    }

    public final void explode() {
        if ( !dead ) {
            fall();
            position[ 5 ] = 4096;
        }
    }

    public final void stun( final int ms ) {
        frozen = true;
        setTimer( ms );
    }

    public final void hurt() {
        if ( !frozen ) {
            stun( 1000 );
            playAnim( 3, false );
            position[ 5 ] = 1024;
        }
    }

    public final void playAnim( final int index, final boolean loop ) {
        action = index;
        actionLoop = loop;
        actionTime = 0;
    }

    /**
     * The marble rides a moving platform: it stays on the surface even when that sinks faster than
     * it would fall.
     */
    public final void standOn() {
        final Tile t = tileMap.tiles[ x ][ y ];
        if ( !dead && t != null && state != 6 ) {
            position[ 2 ] = t.getHeight( position[ 0 ] & 1023, position[ 1 ] & 1023 ) + radius;
            position[ 5 ] = 0;
        }
    }

    /**
     * push is an acceleration in units per second squared, applied for the last step.
     */
    public final void applyPush( final int[] push ) {
        for ( int i = 0; i < 3; i++ ) {
            position[ 3 + i ] += push[ i ] * lastElapsed >> 10;
        }
    }

    public final void applyEffect( final int effect ) {
        // A zone holds the marble in its state (2 slow, 7 fast) until 200 ms after it leaves.
        if ( state == 0 || state == effect ) {
            state = effect;
            setTimer( 200 );
        }
    }

    public void kick( final int power ) {
        if ( !dead && !launched ) {
            state = 6;
            setTimer( power );
            launched = true;
            launchTime = age;
        }
    }

    /**
     * Throws the marble from the catapult's launch spot to the middle of its trigger box, a flight
     * of 1500 ms.
     */
    public final void launch( final Catapult catapult ) {
        kick( 1500 );
        if ( state == 6 && launchTime == age ) {
            flightStart[ 0 ] = position[ 0 ] = catapult.centerPosition[ 0 ];
            flightStart[ 1 ] = position[ 1 ] = catapult.centerPosition[ 1 ];
            flightStart[ 2 ] = position[ 2 ] = catapult.centerPosition[ 2 ] + radius;
            landing[ 0 ] = catapult.triggerBox[ 0 ] + ( catapult.triggerBox[ 2 ] >> 1 );
            landing[ 1 ] = catapult.triggerBox[ 1 ] + ( catapult.triggerBox[ 3 ] >> 1 );
        }
    }

    public void pickUp( final int bonus ) {
        owner.collect( bonus );
    }

    public void onRegion( final RegionTrigger region ) {
        // A region holds a stunned marble: the stun lasts until triggerId ms after it leaves.
        if ( frozen ) {
            setTimer( region.triggerId );
        }
    }

    public void notifyMessage( final int message ) {
        if ( message == Crawler.MSG_HIT ) {
            fall();
        }
    }

    /**
     * Bounces off the marble other, distance away, unless this one stands firm.
     */
    public final void collide( final Player other, final int distance ) {
        if ( !movable || dead || collided || state == 6 ) return;
        collided = true;
        int dx = position[ 0 ] - other.position[ 0 ];
        int dy = position[ 1 ] - other.position[ 1 ];
        final int d = Math.max( distance, 1 );
        if ( dx == 0 && dy == 0 ) dx = 1;
        final int bounce = Math.max( Math.max( speed, other.speed ), 1024 );
        position[ 3 ] = dx * bounce / d;
        position[ 4 ] = dy * bounce / d;
    }

    /**
     * Thrown back against its motion, with a hop.
     */
    public final void knockBack() {
        position[ 3 ] = -position[ 3 ];
        position[ 4 ] = -position[ 4 ];
        if ( position[ 5 ] == 0 ) {
            jumpY = position[ 2 ];
            position[ 5 ] = 1024;
        }
    }

    /**
     * A rod lifts the marble to height how; a hoover blows it along its velocity, twice as hard
     * when how is 1; water turns back motion along x (how 1, 2) or y (3, 4), and a passing wave
     * (5, 6) pushes it toward -y, the way the waves run.
     */
    public final void knockBack( final Actor source, final int how ) {
        if ( dead ) return;
        if ( source instanceof Rod ) {
            if ( position[ 2 ] < how ) position[ 2 ] = how;
            jumpY = position[ 2 ];
            position[ 5 ] = 2048;
        }
        else if ( source instanceof Hoover ) {
            position[ 3 ] = ( ( Hoover ) source ).velocity[ 0 ] << how;
            position[ 4 ] = ( ( Hoover ) source ).velocity[ 1 ] << how;
        }
        else {
            switch ( how ) {
            case 1: position[ 3 ] = Math.abs( position[ 3 ] ); break;
            case 2: position[ 3 ] = -Math.abs( position[ 3 ] ); break;
            case 3: position[ 4 ] = Math.abs( position[ 4 ] ); break;
            case 4: position[ 4 ] = -Math.abs( position[ 4 ] ); break;
            default: position[ 4 ] = -( ( how - 4 ) << 10 );
            }
        }
    }

    /**
     * Velocity per 1024 ms for x, y and z; the velocity itself does not change between steps.
     */
    public final void computeDeltas( final int[] start, final int dt, final int[] deltas ) {
        for ( int i = 0; i < 3; i++ ) {
            deltas[ i ] = start[ i + 3 ];
            deltas[ i + 3 ] = 0;
        }
    }

    /**
     * One step of elapsed ms. Returns false once a dropped marble has left the play.
     */
    public boolean update( final int elapsed, final int time ) {
        age += elapsed;
        lastElapsed = elapsed;
        collided = false;
        System.arraycopy( position, 0, lastPosition, 0, 3 );

        if ( timer >= 0 && ( timer -= elapsed ) < 0 ) {
            frozen = false;
            if ( state == 6 ) {
                setTile( landing );
                cooldown = -1000;
            }
            else if ( state != 4 ) {
                state = 0;
            }
        }
        if ( turnTimer > 0 && ( turnTimer -= elapsed ) <= 0 ) {
            steer[ 0 ] = steer[ 1 ] = 0;
        }
        actionTime += elapsed;
        if ( !actionLoop && actionTime >= period ) {
            action = 0;
        }
        if ( state == 4 && age - respawnTime >= 1000 ) {
            state = 0;
        }
        if ( sensor != null && age >= expiry ) {
            // A sensor with extra data sends the marble to the tile it names.
            if ( sensor.extra != null ) setTile( sensor.extra );
            sensor = null;
        }

        if ( state == 6 ) {
            fly();
        }
        else if ( dead ) {
            position[ 5 ] -= weights[ 1 ] * elapsed >> 10;
            move( elapsed );
            if ( ( this.elapsed += elapsed ) > 1500 ) {
                setState( 1 );
                this.elapsed = 0;
                return false;
            }
        }
        else {
            roll( elapsed );
        }
        // Kept a valid map index even off the edge of the map.
        x = Math.min( Math.max( position[ 0 ] >> 10, 0 ), 255 );
        y = Math.min( Math.max( position[ 1 ] >> 10, 0 ), 255 );
        return true;
    }

    private void fly() {
        final int flown = age - launchTime;
        final int total = Math.max( flown + timer, 1 );
        final int p = ( flown << 10 ) / total;
        for ( int i = 0; i < 2; i++ ) {
            final int to = ( landing[ i ] << 10 ) + 512;
            position[ 3 + i ] = ( to - flightStart[ i ] ) * 1024 / total;
            position[ i ] = flightStart[ i ] + ( ( to - flightStart[ i ] ) * p >> 10 );
        }
        // A parabola 3072 high at its middle.
        position[ 2 ] = flightStart[ 2 ] + ( 3072 * 4 * p / 1024 * ( 1024 - p ) >> 10 );
    }

    private void move( final int elapsed ) {
        for ( int i = 0; i < 3; i++ ) {
            position[ i ] += position[ 3 + i ] * elapsed >> 10;
        }
    }

    private void roll( final int elapsed ) {
        final TileMap map = tileMap;
        if ( !frozen && state != 4 ) {
            // Steering accelerates up to top speed, and always when it brakes.
            final int top = maxSpeed << 3;
            if ( speed < top || steer[ 0 ] * position[ 3 ] + steer[ 1 ] * position[ 4 ] < 0 ) {
                position[ 3 ] += steer[ 0 ] * 4 * elapsed >> 10;
                position[ 4 ] += steer[ 1 ] * 4 * elapsed >> 10;
            }
        }
        position[ 3 ] -= position[ 3 ] * weights[ 0 ] / 1024 * elapsed >> 10;
        position[ 4 ] -= position[ 4 ] * weights[ 0 ] / 1024 * elapsed >> 10;

        int nextX = position[ 0 ] + ( position[ 3 ] * elapsed >> 10 );
        int nextY = position[ 1 ] + ( position[ 4 ] * elapsed >> 10 );
        if ( inMap( nextX >> 10, y ) && ( nextX >> 10 ) != x && walled( x, y, nextX > position[ 0 ] ? 5 : 7, nextX, position[ 1 ] ) ) {
            nextX = nextX > position[ 0 ] ? ( x << 10 ) + 1023 : x << 10;
            position[ 3 ] = -position[ 3 ] >> 1;
        }
        if ( inMap( nextX >> 10, nextY >> 10 ) && ( nextY >> 10 ) != y && walled( nextX >> 10, y, nextY > position[ 1 ] ? 6 : 4, nextX, nextY ) ) {
            nextY = nextY > position[ 1 ] ? ( y << 10 ) + 1023 : y << 10;
            position[ 4 ] = -position[ 4 ] >> 1;
        }
        position[ 0 ] = nextX;
        position[ 1 ] = nextY;

        final Tile tile = inMap( nextX >> 10, nextY >> 10 ) ? map.tiles[ nextX >> 10 ][ nextY >> 10 ] : null;
        final int tx = position[ 0 ] & 1023;
        final int tz = position[ 1 ] & 1023;
        if ( tile == null ) {
            // Over a hole: it flies on, and is lost once it sinks below where it left the ground.
            position[ 5 ] -= weights[ 1 ] * elapsed >> 10;
            position[ 2 ] += position[ 5 ] * elapsed >> 10;
            if ( position[ 5 ] < 0 && position[ 2 ] < jumpY ) fall();
        }
        else {
            final int rest = tile.getHeight( tx, tz ) + radius;
            if ( position[ 5 ] <= 0 && position[ 2 ] <= rest + 32 ) {
                // On the ground: the slope pulls along its normal.
                position[ 2 ] = rest;
                position[ 5 ] = 0;
                tile.getNormal( Tile.quadrant( tx, tz ), normal );
                position[ 3 ] += normal[ 0 ] * weights[ 1 ] / 1024 * elapsed >> 10;
                position[ 4 ] += normal[ 1 ] * weights[ 1 ] / 1024 * elapsed >> 10;
            }
            else {
                if ( position[ 5 ] == 0 ) jumpY = position[ 2 ];
                position[ 5 ] -= weights[ 1 ] * elapsed >> 10;
                position[ 2 ] += position[ 5 ] * elapsed >> 10;
                if ( position[ 2 ] < rest ) {
                    position[ 2 ] = rest;
                    position[ 5 ] = 0;
                }
            }
            // The raised edges and corner of the neighbours that the marble overlaps: a low lip
            // lifts it, a higher one pushes it back along the inward normal.
            edges[ 0 ] = tx < 512 ? 7 : 5;
            edges[ 1 ] = tz < 512 ? 4 : 6;
            map.chooseTriangle( radius, position[ 2 ], nextX >> 10, nextY >> 10, tx, tz, edges, EDGE_MODES,
                    tx < 512 ? ( tz < 512 ? Tile.NW : Tile.SW ) : ( tz < 512 ? Tile.NE : Tile.SE ), normal, corrected );
            if ( corrected[ 1 ] != 3 ) {
                if ( corrected[ 0 ] - position[ 2 ] <= radius >> 1 && position[ 5 ] == 0 ) {
                    position[ 2 ] = corrected[ 0 ];
                }
                else {
                    position[ 3 ] += normal[ 0 ] * elapsed >> 6;
                    position[ 4 ] += normal[ 1 ] * elapsed >> 6;
                }
            }
        }
        speed = VectorMath.sqrt( ( position[ 3 ] * position[ 3 ] >> 10 ) + ( position[ 4 ] * position[ 4 ] >> 10 ) );
        roll += speed * elapsed >> 12;
        if ( turn >= 0 ) lastTurn = turn;
    }

    private static boolean inMap( final int tileX, final int tileY ) {
        return tileX >= 1 && tileX <= 254 && tileY >= 1 && tileY <= 254;
    }

    /**
     * True when the neighbour across edge is a wall higher than the marble's underside at the
     * point it would enter.
     */
    private boolean walled( final int tileX, final int tileY, final int edge, final int toX, final int toY ) {
        final Tile other = tileMap.tiles[ toX >> 10 ][ toY >> 10 ];
        return other != null && tileMap.compareEdge( tileX, tileY, edge ) == 2
                && other.getHeight( toX & 1023, toY & 1023 ) - 30 > position[ 2 ] - radius;
    }

    public void render( final Graphics3D g3d ) {
        if ( model == null ) return;
        // Drawn where its velocity has carried it since the last step.
        interpolator.render( position, drawn, 0, owner.frameLag, this );
        final int spin = action != 0 ? ( actionTime << 12 ) / period : 0;
        // It faces the way it was last steered, a quarter turn a direction.
        setTransform( drawn[ 0 ], drawn[ 1 ], drawn[ 2 ], roll & 4095, 0, ( Math.max( lastTurn, 0 ) << 10 ) + spin & 4095, 0 );
        g3d.renderFigure( model, 0, 0, layout, owner.lightEffect );
        // The red marble's spot blinks once a period.
        if ( red && redSpot != null && ( age / period & 1 ) == 0 ) {
            setTransform( drawn[ 0 ], drawn[ 1 ], drawn[ 2 ] + radius, 0, 0, 0, 0 );
            g3d.renderFigure( redSpot, 0, 0, layout, owner.lightEffect );
        }
    }
}
