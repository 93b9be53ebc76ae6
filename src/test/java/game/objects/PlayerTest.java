/*
 * Drives the player's marble on the shared test level from StageTest.level(), placing it with
 * setTile and stepping the stage in 20 ms frames. steer pushes the marble before every frame, so
 * the push holds for the whole run. The tests then read the tile column x and row y, the height
 * position[2], and position[3] and position[4], which they treat as the speed east and south.
 * State numbers are checked as the tests expect them: 4 while respawning, 6 after a catapult
 * throw, 0 otherwise.
 */
package game.objects;

import static org.junit.Assert.*;

import model3d.Stage;
import model3d.StageTest;

import java.io.IOException;

import org.junit.Test;

public class PlayerTest {
    /**
     * Pushes before each frame, so steering lasts frames × 20 ms; 60 frames are 1.2 s.
     */
    private static void steer( final Stage stage, final int x, final int y, final int frames ) {
        for ( int i = 0; i < frames; i++ ) {
            stage.player.push( x, y, -1 );
            stage.update( 20 );
        }
    }

    @Test
    public void aWallStopsTheMarble() throws IOException {
        final Stage stage = StageTest.level();
        // The plateau at y 12 stands 512 above the ground north of it.
        stage.player.setTile( new int[] { 3, 10 } );
        // Steered south for 1.2 s from row 10, the marble must stay on row 11, short of the raised
        // row 12.
        steer( stage, 0, 1024, 60 );
        assertEquals( 11, stage.player.y );
    }

    @Test
    public void itRollsDownASlopeAndIsSteeredUpIt() throws IOException {
        final Stage stage = StageTest.level();
        stage.player.setTile( new int[] { 3, 13 } );
        // Twenty frames (0.4 s) of free rolling from row 13 must build a south speed above 500.
        StageTest.run( stage, 20 );
        assertTrue( stage.player.position[ 4 ] > 500 );
        stage.player.setTile( new int[] { 3, 15 } );
        steer( stage, 0, -1024, 60 );
        // Steered north for 1.2 s from row 15, it must reach row 13 or beyond and stand higher
        // than 512.
        assertTrue( stage.player.y <= 13 );
        assertTrue( stage.player.position[ 2 ] > 512 );
    }

    @Test
    public void offTheEdgeItFallsAndComesBackOnItsLastRespawnTile() throws IOException {
        final Stage stage = StageTest.level();
        // A marked tile passed over becomes the respawn tile.
        stage.player.setTile( new int[] { 9, 8 } );
        // Steps east one frame at a time until column 10 is reached, at most 40 frames, then halts
        // so the fall starts from there.
        for ( int i = 0; i < 40 && stage.player.x < 10; i++ ) steer( stage, 1024, 0, 1 );
        stage.player.halt();
        // Steered north off the edge until dead, for at most 200 frames (4 s).
        for ( int i = 0; i < 200 && !stage.player.dead; i++ ) steer( stage, 0, -1024, 1 );
        assertTrue( stage.player.dead );
        StageTest.run( stage, 80 );
        assertFalse( stage.player.dead );
        // After 80 frames (1.6 s) it is back on 10, 8, the marked tile it crossed, not 9, 8 where
        // it began.
        assertEquals( 10, stage.player.x );
        assertEquals( 8, stage.player.y );
        assertEquals( "respawning", 4, stage.player.state );
        steer( stage, 1024, 0, 10 );
        assertEquals( "no steering while it respawns", 0, stage.player.position[ 3 ] );
        StageTest.run( stage, 60 );
        assertEquals( 0, stage.player.state );
    }

    @Test
    public void aStunnedMarbleIsNotSteeredUntilItsTimeRunsOut() throws IOException {
        final Stage stage = StageTest.level();
        // The 300 ms stun covers the first 10 frames (200 ms); the next 10 pass its end, so speed
        // appears only in the second run.
        stage.player.stun( 300 );
        steer( stage, 1024, 0, 10 );
        assertEquals( 0, stage.player.position[ 3 ] );
        steer( stage, 1024, 0, 10 );
        assertTrue( stage.player.position[ 3 ] > 0 );
    }

    @Test
    public void afterALandingTheCatapultWaitsASecond() throws IOException {
        final Stage stage = StageTest.level();
        stage.player.setTile( new int[] { 9, 23 } );
        // The first 80 frames let the throw from 9, 23 finish; the marble is then put back on the
        // catapult tile. A kick at once must leave state 0, one 60 frames (1.2 s) later must give
        // state 6.
        StageTest.run( stage, 80 );
        stage.player.setTile( new int[] { 9, 23 } );
        stage.player.kick( 1000 );
        assertEquals( 0, stage.player.state );
        StageTest.run( stage, 60 );
        stage.player.kick( 1000 );
        assertEquals( 6, stage.player.state );
    }

    @Test
    public void drawnAheadByItsVelocity() throws IOException {
        final Stage stage = StageTest.level();
        final int[] deltas = new int[ 6 ];
        // Only the east speed is set, so only the first delta follows it and the fourth stays 0.
        stage.player.position[ 3 ] = 1024;
        stage.player.computeDeltas( stage.player.position, 10, deltas );
        assertEquals( 1024, deltas[ 0 ] );
        assertEquals( 0, deltas[ 3 ] );
    }
}
