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
}
