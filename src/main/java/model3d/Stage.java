package model3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import game.objects.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level: the landscape, the objects on it and the marbles. World units are 1024 a tile; x
 * runs east, y south, z up. Drawing works in world units >> 3.
 */
public final class Stage {
    public static final class GameState {
        public boolean running = true;

        public void finish() {
            running = false;
        }
    }

    /**
     * Field of view, 4096 units a turn.
     */
    public static int perspectiveAngle = 512;

    public TileMap map = new TileMap();
    public int width, height;
    public Vector actors = new Vector();
    public Player player;
    public Random random = new Random();
    public Controller controller;
    public GameState gameState = new GameState();
    public Effect3D lightEffect;
    public int[] lightDir = new int[ 3 ];
    public int[] colors = new int[ 4 ];
    public AffineTrans viewTrans = new AffineTrans();
    public int centerX, centerY;
    /**
     * Points, rings collected, ms of play less time bonuses, and ms since the last step when drawn.
     */
    public int score, rings, time, frameLag;

    private int clock;
    private long updatedAt;
    private final Mesh mesh = new Mesh();
    private final FigureLayout layout = new FigureLayout();
    private final Graphics3D g3d = new Graphics3D();
    private final int[] eye = new int[ 3 ];
    private final int[] target = new int[ 3 ];
    private final int[] campos = new int[ 3 ];
    private int cameraFollow, cameraDistance, cameraSpeed;
    private final int[] cameraOffset = new int[ 3 ];

    public Stage( final Controller controller ) {
        this.controller = controller;
    }

    // ================================================================
    // Loading
    // ================================================================

    private String text;
    private int cursor;

    private String word() {
        while ( cursor < text.length() ) {
            final char c = text.charAt( cursor );
            if ( c == '#' ) {
                while ( cursor < text.length() && text.charAt( cursor ) != '\n' ) cursor++;
            }
            else if ( c <= ' ' ) {
                cursor++;
            }
            else {
                break;
            }
        }
        final int start = cursor;
        while ( cursor < text.length() && text.charAt( cursor ) > ' ' ) cursor++;
        return start == cursor ? null : text.substring( start, cursor );
    }

    private int number() throws IOException {
        final String w = word();
        try {
            return Integer.parseInt( w );
        }
        catch ( RuntimeException e ) {
            throw new IOException( "level: number expected, found " + w );
        }
    }

    private int[] numbers( final int count ) throws IOException {
        final int[] values = new int[ count ];
        for ( int i = 0; i < count; i++ ) values[ i ] = number();
        return values;
    }

    /**
     * A count, then that many x, y pairs.
     */
    private int[][] points() throws IOException {
        final int[][] values = new int[ number() ][];
        for ( int i = 0; i < values.length; i++ ) values[ i ] = numbers( 2 );
        return values;
    }

    /**
     * The level is text: a keyword a line, then its numbers; '#' starts a comment. size, colors,
     * light, tiles and start come first, then one line for each object.
     */
    public void load( final InputStream in ) throws IOException {
        if ( in == null ) throw new IOException( "level missing" );
        final StringBuffer buffer = new StringBuffer();
        for ( int c; ( c = in.read() ) != -1; ) buffer.append( ( char ) c );
        in.close();
        text = buffer.toString();
        cursor = 0;

        for ( String w; ( w = word() ) != null; ) {
            if ( w.equals( "size" ) ) {
                width = number();
                height = number();
            }
            else if ( w.equals( "colors" ) ) colors = numbers( 4 );
            else if ( w.equals( "light" ) ) lightDir = numbers( 3 );
            else if ( w.equals( "tiles" ) ) {
                // x y width height, the corner heights nw ne se sw, then the type and flags
                final int[] v = numbers( 9 );
                for ( int i = v[ 0 ]; i < v[ 0 ] + v[ 2 ]; i++ ) {
                    for ( int j = v[ 1 ]; j < v[ 1 ] + v[ 3 ]; j++ ) {
                        map.tiles[ i ][ j ] = new Tile( new int[] { v[ 4 ], v[ 5 ], v[ 6 ], v[ 7 ] }, v[ 8 ], 0 );
                    }
                }
            }
            else if ( w.equals( "start" ) ) {
                player = new Marble2( this );
                player.setTile( numbers( 2 ) );
                actors.addElement( player );
            }
            else actors.addElement( object( w ) );
        }
        text = null;

        lightEffect = new Effect3D( new Light( new Vector3D( lightDir[ 0 ], lightDir[ 1 ], lightDir[ 2 ] ), 4096, 600 ), 0, true, null );
        map.refresh( width, height );
        buildMesh();
        resetState();
        setCamera( 1, 0, 0, 0, 1250, 1, 1 );
        updatedAt = System.currentTimeMillis();
    }

    private Actor object( final String w ) throws IOException {
        if ( w.equals( "bird" ) ) return new Bird( this, number(), number(), number(), number(), ( byte ) number(), number() );
        if ( w.equals( "blob" ) ) return new BlobEnemy( this, points(), ( byte ) number(), ( byte ) number() );
        if ( w.equals( "bomb" ) ) return new Bomb( this, numbers( 2 ), number() );
        if ( w.equals( "bridge" ) ) return new Bridge( this, numbers( 4 ), numbers( 3 ) );
        if ( w.equals( "bridge2" ) ) return new Bridge2( this, numbers( 4 ), ( byte ) number() );
        if ( w.equals( "catapult" ) ) return new Catapult( this, numbers( 3 ), numbers( 4 ) );
        if ( w.equals( "collectible" ) ) return new Collectible( this, numbers( 2 ), number() );
        if ( w.equals( "crawler" ) ) return new Crawler( this, numbers( 4 ), ( byte ) number(), ( byte ) number() );
        if ( w.equals( "enemy" ) ) return new EnemyMarble( this, points(), number(), number(), number(), number(), ( byte ) number() );
        if ( w.equals( "flag" ) ) return new Flag( this, numbers( 2 ), number(), ( byte ) number(), number() );
        if ( w.equals( "hammer" ) ) return new HammerTrap( this, numbers( 4 ), numbers( 3 ) );
        if ( w.equals( "hoover" ) ) return new Hoover( this, numbers( 5 ) );
        if ( w.equals( "region" ) ) return new RegionTrigger( this, numbers( 4 ), number() );
        if ( w.equals( "rod" ) ) return new Rod( this, numbers( 4 ) );
        if ( w.equals( "toggle" ) ) return new ToggleBlock( this, numbers( 5 ), number(), numbers( 3 ) );
        if ( w.equals( "trigger" ) ) return new Trigger( this, numbers( 4 ), number(), number(), number() );
        if ( w.equals( "water" ) ) return new WaterTile( this, numbers( 4 ), number(), number() );
        if ( w.equals( "zone" ) ) return new ZoneEffect( this, numbers( 4 ), number(), number() );
        if ( w.equals( "sensor" ) || w.equals( "signal" ) || w.equals( "teleport" ) ) {
            // kind, group, the rectangle, a second one for kind 2, the data, extra data for kind 3
            final int kind = number();
            final int group = number();
            final int[] rect = numbers( 4 );
            final int[] rect2 = kind == 2 ? numbers( 4 ) : null;
            final int[] data = numbers( 4 );
            final int[] extra = kind == 3 ? numbers( 4 ) : null;
            if ( w.equals( "signal" ) ) return new Sensor( this, kind, rect, rect2, data, extra, group, numbers( 3 ), number(), number() );
            if ( w.equals( "teleport" ) ) return new Sensor( this, kind, rect, rect2, data, extra, group, number() );
            return new Sensor( this, kind, rect, rect2, data, extra, group );
        }
        throw new IOException( "level: unknown object " + w );
    }

    /**
     * The landscape as one face a tile (two where the tile is split), coloured as a checkerboard.
     */
    private void buildMesh() {
        final int[] normal = new int[ 3 ];
        for ( int i = 0; i < width; i++ ) {
            for ( int j = 0; j < height; j++ ) {
                final Tile t = map.tiles[ i ][ j ];
                if ( t == null ) continue;
                final int[][] c = {
                    { i << 7, j << 7, t.heights[ Tile.NW ] >> 3 }, { i + 1 << 7, j << 7, t.heights[ Tile.NE ] >> 3 },
                    { i + 1 << 7, j + 1 << 7, t.heights[ Tile.SE ] >> 3 }, { i << 7, j + 1 << 7, t.heights[ Tile.SW ] >> 3 } };
                final int color = colors[ i + j & 1 ];
                if ( t.planes.length == 1 ) {
                    final QuadSmoother q = new QuadSmoother();
                    q.first = c[ 0 ]; q.second = c[ 1 ]; q.third = c[ 2 ]; q.fourth = c[ 3 ];
                    face( t, Tile.NW, normal, q.normal );
                    q.color = color;
                    mesh.addQuad( q );
                }
                else {
                    final boolean nwse = ( t.flags & Tile.TYPE_IS_SPLIT_NW_SE ) != 0;
                    for ( int k = 0; k < 2; k++ ) {
                        final TriSmoother tri = new TriSmoother();
                        // NW-SE split: NW NE SE, then NW SE SW. Other split: NW NE SW, then NE SE SW.
                        tri.first = c[ nwse || k == 0 ? 0 : 1 ];
                        tri.second = c[ 1 + k ];
                        tri.third = c[ nwse ? 2 + k : 3 ];
                        face( t, k == 0 ? Tile.NW : Tile.SE, normal, tri.normal );
                        tri.color = color;
                        mesh.addTriangle( tri );
                    }
                }
            }
        }
        mesh.packData();
    }

    private static void face( final Tile t, final int quad, final int[] normal, final int[] out ) {
        t.getNormal( quad, normal );
        out[ 0 ] = normal[ 0 ] << 2;
        out[ 1 ] = normal[ 1 ] << 2;
        out[ 2 ] = normal[ 2 ] << 2;
    }

    // ================================================================
    // Play
    // ================================================================

    /**
     * One frame of elapsed ms: every actor steps (one that answers false leaves), acts on every
     * marble, and learns whether it is in view; then the camera and the sound cues move on.
     */
    public void update( int elapsed ) {
        if ( !gameState.running ) return;
        // Long pauses are cut to one tenth of a second so nothing jumps through walls.
        elapsed = Math.min( Math.max( elapsed, 0 ), 100 );
        clock += elapsed;
        time += elapsed;

        for ( int i = 0; i < actors.size(); i++ ) {
            if ( !( ( Actor ) actors.elementAt( i ) ).update( elapsed, clock ) ) {
                actors.removeElementAt( i-- );
            }
        }
        for ( int i = 0; i < actors.size(); i++ ) {
            final Actor a = ( Actor ) actors.elementAt( i );
            for ( int j = 0; j < actors.size(); j++ ) {
                final Object m = actors.elementAt( j );
                if ( m != a && m instanceof Player ) a.animate( ( Player ) m, elapsed );
            }
        }

        moveCamera( elapsed );
        for ( int i = 0; i < actors.size(); i++ ) {
            final Actor a = ( Actor ) actors.elementAt( i );
            a.setVisible( distance( a.position, target ) < 12288 + a.getRadius(), target );
        }
        controller.update();
        updatedAt = System.currentTimeMillis();
    }

    /**
     * A bonus from a pickup or trigger: 1 speed, 2 time, 3 a marble ring, anything else points.
     */
    public void collect( final int bonus ) {
        switch ( bonus ) {
        case 1:
            player.state = 7;
            player.setTimer( 5000 );
            break;
        case 2:
            time = Math.max( 0, time - 5000 );
            break;
        case 3:
            rings++;
            break;
        default:
            score += 100;
        }
    }

    /**
     * Called when the player's marble is put back: the cues of the lost life stop.
     */
    public void resetState() {
        controller.reset();
    }

    /**
     * Adds a short-lived effect at x, y, z that drifts a, b units a second and lasts duration ms.
     * Type 0, the only one, is a blast.
     */
    public void spawn( final int type, final int x, final int y, final int z, final int duration, final int a, final int b ) {
        actors.addElement( new Blast( this, x, y, z, duration, a, b ) );
    }

    private static final class Blast extends Actor {
        private int left;
        private final int driftX, driftY;
        private final int[] quad = { 0xFE000001, 0x04000A01 | 1 << 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4096, 0xFFFFFF };

        Blast( final Stage stage, final int x, final int y, final int z, final int duration, final int a, final int b ) {
            super( stage );
            position[ 0 ] = x;
            position[ 1 ] = y;
            position[ 2 ] = z;
            left = duration;
            driftX = a;
            driftY = b;
        }

        public boolean update( final int elapsed, final int time ) {
            position[ 0 ] += driftX * elapsed >> 10;
            position[ 1 ] += driftY * elapsed >> 10;
            return ( left -= elapsed ) > 0;
        }

        public void render( final Graphics3D g ) {
            // A flat flash that shrinks as it fades.
            final int r = left >> 2;
            for ( int k = 0; k < 4; k++ ) {
                quad[ 2 + k * 3 ] = position[ 0 ] + ( k == 1 || k == 2 ? r : -r ) >> 3;
                quad[ 3 + k * 3 ] = position[ 1 ] + ( k >= 2 ? r : -r ) >> 3;
                quad[ 4 + k * 3 ] = position[ 2 ] >> 3;
            }
            setTransform( 0, 0, 0, 0, 0, 0, 0 );
            g.drawCommandList( null, 0, 0, layout, owner.lightEffect, quad );
        }

        public void animate( final Player marble, final int time ) {
        }
    }

    // ================================================================
    // Camera and drawing
    // ================================================================

    /**
     * follow 1 tracks the player's marble with x, y, z as an offset, 0 looks at x, y, z; the eye
     * stays distance (drawing units) behind and above at 45 degrees, catching up at speed; snap 1
     * puts it there at once.
     */
    public void setCamera( final int follow, final int x, final int y, final int z, final int distance, final int speed, final int snap ) {
        cameraFollow = follow;
        cameraOffset[ 0 ] = x;
        cameraOffset[ 1 ] = y;
        cameraOffset[ 2 ] = z;
        cameraDistance = distance;
        cameraSpeed = speed;
        if ( snap == 1 ) moveCamera( -1 );
    }

    private void moveCamera( final int elapsed ) {
        for ( int i = 0; i < 3; i++ ) {
            target[ i ] = cameraOffset[ i ] + ( cameraFollow == 1 && player != null ? player.position[ i ] : 0 );
        }
        final int back = ( cameraDistance << 3 ) * 2896 >> 12;
        final int share = elapsed < 0 ? 1024 : Math.min( 1024, cameraSpeed * elapsed << 3 );
        eye[ 0 ] += ( target[ 0 ] - eye[ 0 ] ) * share >> 10;
        eye[ 1 ] += ( target[ 1 ] + back - eye[ 1 ] ) * share >> 10;
        eye[ 2 ] += ( target[ 2 ] + back - eye[ 2 ] ) * share >> 10;
        for ( int i = 0; i < 3; i++ ) campos[ i ] = eye[ i ] >> 3;
        // Looking north and down at 45 degrees: x stays right, screen down is south and down.
        final int s = 2896;
        viewTrans.set( 4096, 0, 0, -campos[ 0 ],
                       0, s, -s, -( s * campos[ 1 ] - s * campos[ 2 ] >> 12 ),
                       0, -s, -s, s * campos[ 1 ] + s * campos[ 2 ] >> 12 );
    }

    /**
     * The view through Graphics3D: the landscape faces that face the eye, then every actor in view.
     */
    public void draw( final Graphics g, final int width, final int height ) {
        centerX = width >> 1;
        centerY = height >> 1;
        frameLag = ( int ) ( System.currentTimeMillis() - updatedAt );
        g3d.bind( g );
        try {
            layout.setCenter( centerX, centerY );
            layout.setAffineTrans( viewTrans );
            layout.setPerspective( 10, 30000, perspectiveAngle );
            if ( mesh.packedData != null ) {
                mesh.packVisible( campos );
                for ( int i = 0; i < mesh.packedData.length; i++ ) {
                    g3d.drawCommandList( null, 0, 0, layout, lightEffect, mesh.packedData[ i ] );
                }
            }
            for ( int i = 0; i < actors.size(); i++ ) {
                final Actor a = ( Actor ) actors.elementAt( i );
                if ( a.isVisible() ) a.render( g3d );
            }
            g3d.flush();
        }
        finally {
            g3d.release( g );
        }
    }

    /**
     * A face is drawn when it faces the eye: delta runs from the eye to the face.
     */
    public static boolean isVisible( final int[] delta, final int[] normal ) {
        return ( long ) delta[ 0 ] * normal[ 0 ] + ( long ) delta[ 1 ] * normal[ 1 ] + ( long ) delta[ 2 ] * normal[ 2 ] < 0;
    }

    /**
     * The squared distance over 1024, so 2048 units apart gives 4096.
     */
    public static int distanceSquared( final int[] a, final int[] b ) {
        long sum = 0;
        for ( int i = 0; i < 3; i++ ) {
            final long d = a[ i ] - b[ i ];
            sum += d * d >> 10;
        }
        return ( int ) Math.min( sum, Integer.MAX_VALUE );
    }

    public static int distance( final int[] a, final int[] b ) {
        return VectorMath.sqrt( distanceSquared( a, b ) );
    }
}
