/*
 * Exercises Stage on the level text /res/level.txt: level() loads it with a Cues controller and a
 * Random seeded 7, at() moves the marble to a tile, and run() steps in 20 ms frames. The tests
 * then read what Stage keeps, such as score, rings, time, running, the player's tile and state,
 * the actor list and the tile map, so they depend on where the level places each object. Cues
 * records every cue asked for, and counts update calls, so the tests can check what a frame asked
 * of the controller.
 */
package model3d;

import static org.junit.Assert.*;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import game.objects.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class StageTest {
    /**
     * Records the cues asked for; a cue counts as queued once asked for.
     */
    public static final class Cues implements Controller {
        /**
         * Each cue is stored between commas, so isPlaying(6) finds ",6," and does not match
         * ",16,".
         */
        public final StringBuffer asked = new StringBuffer();
        /**
         * Stage.update calls controller.update once per frame while the stage is running.
         */
        public int updates;

        public void reset() { }
        public void setMode( int mode ) { }
        public void setLevel( int level ) { }
        public boolean isPlaying( int cue ) { return asked.toString().indexOf( "," + cue + "," ) >= 0; }
        public void play( int cue, int priority ) { asked.append( "," + cue + "," ); }
        public void update() { updates++; }
    }

    public static Stage level() throws IOException {
        final Stage stage = new Stage( new Cues() );
        // A fixed seed makes every draw from stage.random the same on each run.
        stage.random = new Random( 7 );
        stage.load( Stage.class.getResourceAsStream( "/res/level.txt" ) );
        return stage;
    }

    public static void run( final Stage stage, final int frames ) {
        for ( int i = 0; i < frames; i++ ) stage.update( 20 );
    }

    /**
     * A fresh level each time, so one case's moves never carry into the next.
     */
    private static Stage at( final int x, final int y ) throws IOException {
        final Stage stage = level();
        stage.player.setTile( new int[] { x, y } );
        return stage;
    }

    @Test
    public void theLevelPlacesEveryObjectKindAndTheMarble() throws IOException {
        final Stage stage = level();
        // One class for each object keyword Stage.object reads (sensor, signal and teleport all
        // make Sensor), plus Marble2 made by the start line: 20 in all.
        final Class[] kinds = { Bird.class, BlobEnemy.class, Bomb.class, Bridge.class, Bridge2.class, Catapult.class,
            Collectible.class, Crawler.class, EnemyMarble.class, Flag.class, HammerTrap.class, Hoover.class,
            RegionTrigger.class, Rod.class, Sensor.class, ToggleBlock.class, Trigger.class, WaterTile.class,
            ZoneEffect.class, Marble2.class };
        for ( int k = 0; k < kinds.length; k++ ) {
            assertNotNull( kinds[ k ].getName(), find( stage, kinds[ k ] ) );
        }
        assertTrue( stage.player instanceof Marble2 );
        assertEquals( 4, stage.player.x );
        // Start column 4, and height 512 in world units, half a tile.
        assertEquals( 512, stage.player.position[ 2 ] );
        // Every actor draws once it is in view.
        run( stage, 1 );
        // After one frame every actor has had setVisible; draw then renders those in view at 176
        // by 208, and the test passes if nothing throws.
        stage.draw( null, 176, 208 );
    }

    @Test
    public void aBadLevelIsRefused() {
        try {
            // 'x' where start wants a number: number() turns the parse failure into an IOException
            // saying "number expected".
            new Stage( new Cues() ).load( new ByteArrayInputStream( "size 4 4\nstart x".getBytes() ) );
            fail();
        }
        catch ( IOException e ) {
            assertTrue( e.getMessage().indexOf( "number expected" ) >= 0 );
        }
        try {
            // 'banana' matches no keyword, so object() refuses it with the word in the message.
            new Stage( new Cues() ).load( new ByteArrayInputStream( "size 4 4\nbanana 1".getBytes() ) );
            fail();
        }
        catch ( IOException e ) {
            assertTrue( e.getMessage().indexOf( "banana" ) >= 0 );
        }
    }

    @Test
    public void steeredEastTheMarbleCollectsPointsSpeedTimeAndARing() throws IOException {
        final Stage stage = level();
        // Pushes east until a ring is picked up or 100 frames (2 s) pass.
        for ( int i = 0; i < 100 && stage.rings == 0; i++ ) {
            stage.player.push( 1024, 0, 1 );
            stage.update( 20 );
        }
        assertEquals( 1, stage.rings );
        assertEquals( 100, stage.score );
        // 7 is the state collect(1) sets for the speed bonus.
        assertEquals( 7, stage.player.state );
        // The time pickup took 5 seconds off the clock.
        assertTrue( stage.time < 1000 );
        assertTrue( ( ( Cues ) stage.controller ).updates > 0 );
    }

    @Test
    public void theSignalCountsDownAndFinishesTheStage() throws IOException {
        final Stage stage = at( 24, 24 );
        // 29 frames (580 ms) leave the stage running and two more end it, so the signal finishes
        // it between 580 and 620 ms.
        run( stage, 29 );
        assertTrue( stage.gameState.running );
        run( stage, 2 );
        assertFalse( stage.gameState.running );
        // A finished stage stands still.
        final int time = stage.time;
        // update returns at once when running is false, so time no longer grows.
        run( stage, 5 );
        assertEquals( time, stage.time );
    }

    @Test
    public void eachObjectActsOnTheMarble() throws IOException {
        Stage stage = at( 21, 3 );
        // Fifty frames (one second) next to the bomb; the cue 6 it asks for must be recorded.
        run( stage, 50 );
        assertTrue( "the bomb goes off", stage.player.dead );
        assertTrue( ( ( Cues ) stage.controller ).isPlaying( 6 ) );

        stage = at( 4, 8 );
        run( stage, 1 );
        assertTrue( "the bird hurts", stage.player.frozen );

        stage = at( 5, 10 );
        run( stage, 1 );
        assertTrue( "the blob stuns", stage.player.frozen );

        stage = at( 18, 14 );
        run( stage, 1 );
        assertTrue( "the red marble stuns", stage.player.frozen );
        // 260 frames are 5.2 s, past the red marble's 5 s; update drops an actor whose own update
        // returned false, so the list shrinks by one.
        final int count = stage.actors.size();
        run( stage, 260 );
        assertEquals( "and leaves after 5 seconds", count - 1, stage.actors.size() );

        for ( int k = 0; k < 2; k++ ) {
            // Alone it patrols to its next waypoint; near that waypoint it chases the player.
            stage = at( k == 0 ? 4 : 22, k == 0 ? 3 : 13 );
            Player black = null;
            for ( int i = 0; i < stage.actors.size(); i++ ) {
                final Object a = stage.actors.elementAt( i );
                if ( a instanceof EnemyMarble && !( ( EnemyMarble ) a ).red ) black = ( Player ) a;
            }
            run( stage, 100 );
            assertTrue( "the black marble patrols, then chases", k == 0 ? black.x >= 21 : black.y >= 11 );
        }

        stage = at( 18, 10 );
        // 700 world units east within the tile puts the marble against the black one, whose bump
        // must give it east speed above 500.
        stage.player.position[ 0 ] += 700;
        run( stage, 1 );
        assertTrue( "the black marble bumps", stage.player.position[ 3 ] > 500 );

        stage = at( 13, 10 );
        for ( int i = 0; i < 40 && !stage.player.dead; i++ ) {
            // Put back on 13, 10 before each 50 frames, at most 40 times, so the marble waits
            // there for the crawler.
            stage.player.setTile( new int[] { 13, 10 } );
            run( stage, 50 );
        }
        assertTrue( "the crawler fells", stage.player.dead );

        stage = at( 7, 14 );
        for ( int i = 0; i < 400 && stage.player.position[ 3 ] >= 0; i++ ) {
            stage.player.setTile( new int[] { 7, 14 } );
            // Each frame restores the tile and an east speed of 1000 until the hammer reverses it,
            // at most 400 frames.
            stage.player.position[ 3 ] = 1000;
            run( stage, 1 );
        }
        assertTrue( "the hammer knocks it back", stage.player.position[ 3 ] < 0 );

        stage = at( 12, 16 );
        run( stage, 100 );
        // Exactly 800, the same as the last number of the south-facing Hoover added below, which
        // must give -800.
        assertEquals( "the hoover sucks", 800, stage.player.position[ 4 ] );
        stage = at( 12, 21 );
        stage.actors.addElement( new Hoover( stage, new int[] { 12, 19, 0, 2, 800 } ) );
        run( stage, 100 );
        assertEquals( "and one facing south", -800, stage.player.position[ 4 ] );

        stage = at( 17, 17 );
        // Put back on 17, 17 every 100 frames, at most 20 times, until its height passes one tile
        // (1024).
        for ( int i = 0; i < 20 && stage.player.position[ 2 ] <= 1024; i++ ) {
            stage.player.setTile( new int[] { 17, 17 } );
            run( stage, 100 );
        }
        assertTrue( "a rod lifts", stage.player.position[ 2 ] > 1024 );

        stage = at( 5, 19 );
        stage.player.position[ 4 ] = 2000;
        run( stage, 1 );
        assertTrue( "the water turns it back", stage.player.position[ 4 ] < 0 );

        stage = at( 20, 22 );
        run( stage, 60 );
        assertEquals( "the bridge lifts it", 1024 + 512, stage.player.position[ 2 ] );

        stage = at( 22, 21 );
        run( stage, 20 );
        assertTrue( "the tilting bridge pushes", stage.player.position[ 4 ] > 1000 );

        stage = at( 9, 23 );
        run( stage, 1 );
        assertEquals( "the catapult throws", 6, stage.player.state );
        run( stage, 80 );
        assertEquals( 15, stage.player.x );
        assertEquals( 23, stage.player.y );
        assertEquals( "onto the raised zone, which speeds it up", 7, stage.player.state );
        assertEquals( 12000 + 512, stage.player.position[ 2 ] );

        stage = at( 10, 6 );
        run( stage, 1 );
        assertEquals( "a sensor marks it", 1, stage.player.state );
        stage.player.position[ 3 ] = 3000;
        // At 20 ms a frame the mark lasts past 30 frames (600 ms) and ends within 15 more, by 900
        // ms.
        run( stage, 30 );
        assertEquals( 1, stage.player.state );
        run( stage, 15 );
        assertEquals( "for its time", 0, stage.player.state );

        stage = at( 6, 6 );
        run( stage, 40 );
        assertEquals( "the teleport sends it", 23, stage.player.x );
        assertEquals( 12, stage.player.y );

        stage = at( 12, 3 );
        run( stage, 1 );
        assertEquals( "the trigger gives points", 100, stage.score );

        stage = at( 14, 3 );
        // A 100 ms stun, yet the marble is still frozen after 30 frames (600 ms): the region holds
        // it longer.
        stage.player.stun( 100 );
        run( stage, 30 );
        assertTrue( "the region holds a stunned marble", stage.player.frozen );

        stage = at( 4, 3 );
        run( stage, 1 );
        assertNotNull( "the block is there", stage.map.tiles[ 20 ][ 17 ] );
        // 160 frames (3.2 s) later the toggle block's tile 20, 17 is null.
        run( stage, 160 );
        assertNull( "and gone", stage.map.tiles[ 20 ][ 17 ] );
    }

    @Test
    public void theRaisedCrawlerTravelsToThePlayer() throws IOException {
        final Stage stage = at( 14, 10 );
        final Crawler crawler = ( Crawler ) find( stage, Crawler.class );
        boolean raised = false;
        // The marble is put back on 14, 10 each frame; in any frame that starts with the crawler
        // in state 7, it may move east by 0 to 20 units only, so it travels step by step.
        for ( int i = 0; i < 400; i++ ) {
            stage.player.setTile( new int[] { 14, 10 } );
            final int state = crawler.state, x = crawler.position[ 0 ];
            run( stage, 1 );
            if ( state == 7 ) {
                raised = true;
                assertTrue( crawler.position[ 0 ] - x >= 0 && crawler.position[ 0 ] - x <= 20 );
            }
        }
        assertTrue( raised );
    }

    @Test
    public void aTiltingBridgeOfEitherShapeTiltsEachWay() throws IOException {
        final Stage stage = level();
        for ( int type = 0; type < 4; type++ ) {
            for ( int w = 2; w <= 3; w++ ) {
                // Types 0 to 3 and widths 2 and 3 put each bridge at x 3, 7, 11 or 15 and y 8 or
                // 12, with height 5 - w, so 3 or 2 tiles. The bridge is not added to the actors;
                // one direct 400 ms update must raise its first tile.
                final int x = 3 + 4 * type, y = 4 * w;
                new Bridge2( stage, new int[] { x, y, w, 5 - w }, ( byte ) type ).update( 400, 0 );
                final short[] h = stage.map.tiles[ x ][ y ].heights;
                assertTrue( h[ 0 ] + h[ 1 ] + h[ 2 ] + h[ 3 ] > 0 );
            }
        }
    }

    @Test
    public void theHammerStandsOnTheTileItMovesTo() throws IOException {
        final Stage stage = new Stage( new Cues() );
        // An 8 by 8 level: tiles 2 to 4 of row 2 flat, then tile 3, 2 made 512 high; the hammer's
        // seven numbers follow.
        stage.load( new ByteArrayInputStream( "size 8 8\ntiles 2 2 3 1 0 0 0 0 0\ntiles 3 2 1 1 512 512 512 512 0\nhammer 2 2 3 1 1 0 0".getBytes() ) );
        stage.random = new Random( 7 );
        final Actor hammer = ( Actor ) stage.actors.elementAt( 0 );
        boolean raised = false;
        for ( int i = 0; i < 1000; i++ ) {
            run( stage, 1 );
            // position[0] >> 10 is the tile column; on every frame the hammer's height must equal
            // that tile's height at its centre (512, 512).
            assertEquals( stage.map.tiles[ hammer.position[ 0 ] >> 10 ][ 2 ].getHeight( 512, 512 ), hammer.position[ 2 ] );
            // Reaching 512 shows it stood on the raised tile at least once in 1000 frames (20 s).
            raised |= hammer.position[ 2 ] == 512;
        }
        assertTrue( raised );
    }

    @Test
    public void eachWaterQuadTakesSixteenTexelsAndABigPoolStands() throws IOException {
        final Stage stage = level();
        // An array of one lets the anonymous Graphics3D keep the first command list it is given.
        final int[][] surface = new int[ 1 ][];
        final Graphics3D g3d = new Graphics3D() {
            public void drawCommandList( Texture t, int x, int y, FigureLayout l, Effect3D e, int[] commands ) {
                assertNotNull( commands );
                if ( surface[ 0 ] == null ) surface[ 0 ] = commands;
            }
        };
        // Five tiles wide, at a time when the first row's texels run past 64, as the fourth column's do.
        final WaterTile water = new WaterTile( stage, new int[] { 4, 4, 5, 2 }, 2, 0 );
        water.update( 20, 1600 );
        water.render( g3d );
        // Five by two tiles make 10 quads; their texture coordinates start past 2 header words and
        // 15 words a quad, 8 words each. In each, u at q + 2 less q and v at q + 5 less q + 1 must
        // both be 16.
        final int quads = 10, uv = 2 + 15 * quads;
        for ( int q = uv; q < uv + 8 * quads; q += 8 ) {
            assertEquals( 16, surface[ 0 ][ q + 2 ] - surface[ 0 ][ q ] );
            assertEquals( 16, surface[ 0 ][ q + 5 ] - surface[ 0 ][ q + 1 ] );
        }
        // Too big for one list: no surface is drawn, the walls are.
        final WaterTile pool = new WaterTile( stage, new int[] { 2, 2, 16, 16 }, 2, 15 );
        pool.update( 20, 20 );
        pool.render( g3d );
    }

    /**
     * The first actor of the given class in list order, or null.
     */
    private static Object find( final Stage stage, final Class kind ) {
        for ( int i = 0; i < stage.actors.size(); i++ ) {
            if ( kind.isInstance( stage.actors.elementAt( i ) ) ) return stage.actors.elementAt( i );
        }
        return null;
    }

    @Test
    public void distancesAreInWorldUnits() {
        final int[] a = { 0, 0, 0 };
        final int[] b = { 2048, 0, 0 };
        assertEquals( 4096, Stage.distanceSquared( a, b ) );
        // The square root of 4096 over 1024 scaling may be off by up to 40.
        assertEquals( 2048, Stage.distance( a, b ), 40 );
        // Eye looking down at a face whose normal points up: 0 + 0 + (-10 × 4096) = -40960 < 0, so
        // it is drawn; with +10 it is not.
        assertTrue( Stage.isVisible( new int[] { 0, 0, -10 }, new int[] { 0, 0, 4096 } ) );
        assertFalse( Stage.isVisible( new int[] { 0, 0, 10 }, new int[] { 0, 0, 4096 } ) );
    }
}
