/*
 * One square landscape cell, in tile-local units of 0 to 1024 per axis: four corner heights, type
 * flags choosing one plane or two triangles, a world offset unpacked from a packed grid position,
 * and one or two plane normals. computeNormals fills planes from the heights and must run before
 * getNormal is read, while getHeight works from the heights alone. quadrant names the triangle,
 * cut by both diagonals, that a point lies in, in the terms getNormal takes.
 */
package model3d;

public final class Tile {
    /**
     * Either type flag gives two planes. With TYPE_IS_SPLIT_NW_SE the cut runs from the NW to the
     * SE corner, even if the other flag is also set; with only TYPE_HAS_EXTRA_PLANE it runs from
     * NE to SW.
     */
    public static final int TYPE_HAS_EXTRA_PLANE = 0x0002;
    public static final int TYPE_IS_SPLIT_NW_SE = 0x0001;

    /**
     * Shares flags with the type bits, so every type test masks it out; TileMap.refresh clears it
     * on some tiles.
     */
    static final int FLAG_AABB_UP_TO_DATE = 0x0004;

    public static final int NW = 0;
    public static final int NE = 1;
    public static final int SE = 2;
    public static final int SW = 3;

    public short[] heights = new short[4];
    public int offsetX;
    public int offsetY;
    public int flags = 0;

    public short[][] planes;

    /**
     * Deep copy; source must have at least one plane row, and every flag bit, FLAG_AABB_UP_TO_DATE
     * included, is copied.
     */
    public Tile( final Tile source ) {
        this.heights[ NW ] = source.heights[ NW ];
        this.heights[ NE ] = source.heights[ NE ];
        this.heights[ SE ] = source.heights[ SE ];
        this.heights[ SW ] = source.heights[ SW ];
        this.flags = source.flags;
        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;

        this.planes = new short[ source.planes.length ][ source.planes[ 0 ].length ];
        for ( int i = 0; i < this.planes.length; ++i ) {
            for ( int j = 0; j < source.planes[ 0 ].length; ++j ) {
                this.planes[ i ][ j ] = source.planes[ i ][ j ];
            }
        }
    }

    public Tile( final int[] heights, final int type, final int position ) {
        this.heights[ NW ] = ( short ) heights[ 0 ];
        this.heights[ NE ] = ( short ) heights[ 1 ];
        this.heights[ SE ] = ( short ) heights[ 2 ];
        this.heights[ SW ] = ( short ) heights[ 3 ];

        this.flags = type;

        this.planes = new short[ ( this.flags & ( TYPE_IS_SPLIT_NW_SE | TYPE_HAS_EXTRA_PLANE ) ) != 0 ? 2 : 1 ][ 3 ];

        // position packs the column in its low 4 bits and the row above them: 0x23 gives offsetX 3
        // × 128 = 384 and offsetY 2 × 256 = 512.
        this.offsetX = ( position & 0x0F ) << 7;
        this.offsetY = ( ( position >> 4 ) << 8 );
    }

    // ================================================================
    // Utility
    // ================================================================

    public static final int quadrant( final int x, final int z ) {
        // Example: x = 600, z = 100 gives NW; x = 900, z = 300 gives NE; x = 100, z = 600 gives
        // SW; x = 900, z = 900 gives SE. Points on the x = z diagonal fall to SW or SE.
        if ( x > z ) {
            if ( x < 1024 - z ) {
                return Tile.NW;
            }

            return Tile.NE;
        }

        if ( x < 1024 - z ) {
            return Tile.SW;
        }

        return Tile.SE;
    }

    /**
     * Copies the plane normal for the given quadrant into normal. On a two-plane tile, an unknown
     * quad leaves normal unchanged.
     */
    public final void getNormal( final int quad, final int[] normal ) {
        if ( ( this.flags & ( TYPE_IS_SPLIT_NW_SE | TYPE_HAS_EXTRA_PLANE ) ) == 0 ) {
            normal[ 0 ] = this.planes[ 0 ][ 0 ];
            normal[ 1 ] = this.planes[ 0 ][ 1 ];
            normal[ 2 ] = this.planes[ 0 ][ 2 ];
            return;
        }

        // For the NW–SE cut, NW and NE lie on plane 0's side; for the NE–SW cut below, NW and SW
        // do.
        if ( ( this.flags & TYPE_IS_SPLIT_NW_SE ) == TYPE_IS_SPLIT_NW_SE ) {
            switch ( quad ) {
            case NW:
            case NE:
                normal[ 0 ] = this.planes[ 0 ][ 0 ];
                normal[ 1 ] = this.planes[ 0 ][ 1 ];
                normal[ 2 ] = this.planes[ 0 ][ 2 ];
                break;
            case SE:
            case SW:
                normal[ 0 ] = this.planes[ 1 ][ 0 ];
                normal[ 1 ] = this.planes[ 1 ][ 1 ];
                normal[ 2 ] = this.planes[ 1 ][ 2 ];
                break;
            default:
            }
        }
        else {
            switch ( quad ) {
            case NW:
            case SW:
                normal[ 0 ] = this.planes[ 0 ][ 0 ];
                normal[ 1 ] = this.planes[ 0 ][ 1 ];
                normal[ 2 ] = this.planes[ 0 ][ 2 ];
                break;
            case NE:
            case SE:
                normal[ 0 ] = this.planes[ 1 ][ 0 ];
                normal[ 1 ] = this.planes[ 1 ][ 1 ];
                normal[ 2 ] = this.planes[ 1 ][ 2 ];
                break;
            default:
            }
        }
    }

    /**
     * Each plane normal is the normalised cross product of two edge vectors from one corner, with
     * spans of ±1024 in x and y and the height difference as third part; the order of the two
     * vectors sets which way the normal faces.
     */
    public final void computeNormals() {
        final short p1[] = new short[ 3 ];
        final short p2[] = new short[ 3 ];

        if ( ( this.flags & ( TYPE_IS_SPLIT_NW_SE | TYPE_HAS_EXTRA_PLANE ) ) == 0 ) {
            p1[ 0 ] = 1024;
            p1[ 1 ] = 0;
            p1[ 2 ] = ( short ) ( this.heights[ NE ] - this.heights[ NW ] );

            p2[ 0 ] = 0;
            p2[ 1 ] = 1024;
            p2[ 2 ] = ( short ) ( this.heights[ SW ] - this.heights[ NW ] );

            VectorMath.crossNormalized( p1, p2, this.planes[ 0 ] );
        }
        else {
            // NW–SE cut: plane 0 is built from the NE corner and plane 1 from the SW corner; the
            // NE–SW cut uses NW and SE.
            if ( ( this.flags & TYPE_IS_SPLIT_NW_SE ) == TYPE_IS_SPLIT_NW_SE ) {
                p1[ 0 ] = 0;
                p1[ 1 ] = 1024;
                p1[ 2 ] = ( short ) ( this.heights[ SE ] - this.heights[ NE ] );

                p2[ 0 ] = -1024;
                p2[ 1 ] = 0;
                p2[ 2 ] = ( short ) ( this.heights[ NW ] - this.heights[ NE ] );

                VectorMath.crossNormalized( p1, p2, this.planes[ 0 ] );

                p1[ 0 ] = 0;
                p1[ 1 ] = -1024;
                p1[ 2 ] = ( short ) ( this.heights[ NW ] - this.heights[ SW ] );

                p2[ 0 ] = 1024;
                p2[ 1 ] = 0;
                p2[ 2 ] = ( short ) ( this.heights[ SE ] - this.heights[ SW ] );
            }
            else {
                p1[ 0 ] = 1024;
                p1[ 1 ] = 0;
                p1[ 2 ] = ( short ) ( this.heights[ NE ] - this.heights[ NW ] );

                p2[ 0 ] = 0;
                p2[ 1 ] = 1024;
                p2[ 2 ] = ( short ) ( this.heights[ SW ] - this.heights[ NW ] );

                VectorMath.crossNormalized( p1, p2, this.planes[ 0 ] );

                p1[ 0 ] = -1024;
                p1[ 1 ] = 0;
                p1[ 2 ] = ( short ) ( this.heights[ SW ] - this.heights[ SE ] );

                p2[ 0 ] = 0;
                p2[ 1 ] = -1024;
                p2[ 2 ] = ( short ) ( this.heights[ NE ] - this.heights[ SE ] );
            }

            VectorMath.crossNormalized( p1, p2, this.planes[ 1 ] );
        }
    }

    // ================================================================
    // Positioning
    // ================================================================

    public final short getHeight( final int tx, final int tz ) {
        // On a two-plane tile, the corner off the point's triangle is replaced first, so all four
        // corners lie in that triangle's plane and the bilinear blend below gives the exact plane
        // height.
        int nw = this.heights[ NW ];
        int ne = this.heights[ NE ];
        int se = this.heights[ SE ];
        int sw = this.heights[ SW ];

        if ( ( this.flags & ( TYPE_IS_SPLIT_NW_SE | TYPE_HAS_EXTRA_PLANE ) ) != 0 ) {
            if ( ( this.flags & TYPE_IS_SPLIT_NW_SE ) == TYPE_IS_SPLIT_NW_SE ) {
                // NE-side triangle: sw becomes se + (nw − ne), making the square a parallelogram
                // in the plane of NW, NE and SE.
                if ( tx > tz ) {
                    sw = se + ( nw - ne );
                }
                else {
                    ne = se + ( nw - sw );
                }
            }
            else {
                // NE–SW cut: points with tx + tz < 1024 use the NW triangle, the rest the SE one.
                if ( tx < 1024 - tz ) {
                    se = ne + ( sw - nw );
                }
                else {
                    nw = ne + ( sw - se );
                }
            }
        }

        // Example: nw = 0, ne = 100, se = 100, sw = 0 and tx = 512 give north = south = 50, so the
        // height is 50 for any tz; each >> 10 rounds down.
        final int north = nw + ( ( ne - nw ) * tx >> 10 );
        final int south = sw + ( ( se - sw ) * tx >> 10 );

        return ( short ) ( north + ( ( south - north ) * tz >> 10 ) );
    }
}
