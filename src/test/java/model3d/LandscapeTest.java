package model3d;

import static org.junit.Assert.*;

import org.junit.Test;

public class LandscapeTest {
    @Test
    public void aMeshPacksIntoBlocksOf255AndWhatIsLeft() {
        final Mesh mesh = new Mesh();
        for ( int i = 0; i < 600; i++ ) {
            mesh.addTriangle( new TriSmoother() );
            mesh.addQuad( new QuadSmoother() );
        }
        mesh.packData();
        // Three blocks of triangles, then three of quads; the third of each holds the last 90.
        assertEquals( 6, mesh.packedData.length );
        assertEquals( 90, mesh.packedData[ 2 ][ 1 ] >> 16 & 255 );
        assertEquals( 90 * 13 + 2, mesh.packedData[ 2 ].length );
        assertEquals( 90, mesh.packedData[ 5 ][ 1 ] >> 16 & 255 );
        assertEquals( 90 * 16 + 2, mesh.packedData[ 5 ].length );
        mesh.packVisible( new int[ 3 ] );
    }

    @Test
    public void eachQuadrantOfASplitTileTakesTheNormalOfItsHalf() {
        // Split from NE to SW: the half with the NW corner is flat, the other rises to SE.
        final Tile tile = new Tile( new int[] { 0, 0, 1024, 0 }, Tile.TYPE_HAS_EXTRA_PLANE, 0 );
        tile.computeNormals();
        final int[] normal = new int[ 3 ];
        tile.getNormal( Tile.SW, normal );
        assertEquals( 0, normal[ 0 ] );
        tile.getNormal( Tile.SE, normal );
        assertTrue( normal[ 0 ] < 0 && normal[ 1 ] < 0 );
        // Parallel edges have no normal.
        final short[] none = new short[ 3 ];
        VectorMath.crossNormalized( new short[] { 1024, 0, 0 }, new short[] { 2048, 0, 0 }, none );
        assertEquals( 0, none[ 2 ] );
    }

    @Test
    public void aWideMapRefreshesAndARaisedCornerPushesIntoTheTile() {
        final TileMap map = new TileMap();
        map.tiles[ 5 ][ 5 ] = new Tile( new int[ 4 ], 0, 0 );
        // The neighbour across the SE corner stands a tile higher.
        map.tiles[ 6 ][ 6 ] = new Tile( new int[] { 1024, 1024, 1024, 1024 }, 0, 0 );
        map.refresh( 200, 200 );
        final int[] normal = new int[ 3 ], height = new int[ 2 ];
        map.chooseTriangle( 512, 512, 5, 5, 1000, 1000, new int[] { 5, 6 }, new int[] { 2, 2 }, Tile.SE, normal, height );
        assertEquals( 2, height[ 1 ] );
        assertTrue( normal[ 0 ] < 0 && normal[ 1 ] < 0 );
    }
}
