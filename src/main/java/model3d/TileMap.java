/*
 * Holds the landscape as a 256 × 256 grid of tiles, empty cells null, and works out how a round
 * body of a given radius rests on it. refresh computes every tile's normals, which edgeCost later
 * reads through getNormal. chooseTriangle is the collision entry point: it asks edgeCost about two
 * edges and cornerCost about one corner, each giving how far the body must rise and along which
 * normal, and keeps the largest. Neighbour lookups add or subtract 1 from grid indices unchecked,
 * so the cell asked about needs a slot on each side.
 */
package model3d;

/**
 * Represents landscape tiles, and provides utility routines for moving around on top of them.
 */
public final class TileMap {
    /**
     * Read as tiles[x][y]: compareEdge and edgeCost take y − 1 as north and x + 1 as east.
     */
    public Tile[][] tiles;

    /**
     * Scratch space for chooseTriangle, one normal and one cost for each of the two edges and the
     * corner, reused by every call.
     */
    private int[][] normals = new int[ 3 ][ 3 ];
    private int[] costs = new int[ 3 ];

    /**
     * Set by refresh to width × 8 + 707 and height × 8 − 707; the constructor starts them at the
     * opposite extremes.
     */
    public int maxX;
    public int minY;

    // Pre-calculated normals for the edges and corner of a tile, pointing _inwards_
    public static final int[] normalNorth = { 0,           724 * 1,           724 * 1 };
    /**
     * Each of these vectors has length about 1024, since 2 × 724² = 1,048,352. In edgeCost's edge
     * test the north edge takes normalNorth, east takes normalWest, south normalSouth and west
     * normalEast.
     */
    public static final int[] normalWest =  { 724 * -1,    0,                 724 * 1 };
    public static final int[] normalSouth = { 0,           724 * -1,          724 * 1 };
    public static final int[] normalEast =  { 724 * 1,     0,                 724 * 1 };

    /**
     * 591 is about 1024 / √3, since 3 × 591² = 1,047,843. This is the NW corner's normal; cornerCost
     * turns its x and y so that every corner's normal points into the tile.
     */
    public static final int[] diagonalNormal = {  591,  591,  591 };

    public TileMap() {
        tiles = new Tile[ 256 ][ 256 ];
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
    }

    /**
     * Recomputes normals on every non-null tile, then clears FLAG_AABB_UP_TO_DATE along two
     * diagonal runs. Both runs start at second index 0, the first at first index width >> 7 and
     * the second, which indexes tiles[currY][currX], at height >> 7. Cells with a zero index are
     * skipped, so the second run always skips its first cell. Example: width 384 clears [3][0],
     * [4][1], [5][2] and so on.
     */
    public final void refresh( final int width, final int height ) {
        this.maxX = ( width << 3 ) + 707;
        this.minY = ( height << 3 ) - 707;

        for ( int i = 0; i < tiles[ 0 ].length; ++i ) {
            for ( int j = 0; j < tiles.length; ++j ) {
                if ( tiles[ i ][ j ] != null ) tiles[ i ][ j ].computeNormals();
            }
        }

        int currX;
        int currY;
        
        final int j = width >> 7;
        final int k = height >> 7;
        for ( currY = 0, currX = j; currY < tiles.length && currX < tiles.length; currX++, currY += 1 )
        {
            if ( currX > 0 && tiles[currX][currY] != null ) tiles[currX][currY].flags &= ~Tile.FLAG_AABB_UP_TO_DATE;
        }        
        
        for ( currY = k, currX = 0; currY < tiles[0].length; currY++, currX++ )
        {
            if ( currY > 0 && currX > 0 && tiles[currY][currX] != null ) tiles[currY][currX].flags &= ~Tile.FLAG_AABB_UP_TO_DATE;
        }
    }    

    // ================================================================
    // Positioning
    // ================================================================
    
    private int getNeighborHeight( int currX, int currY, int corner )
    {
        // Gives the height of the corner the diagonal neighbour shares with this tile's given
        // corner, for NW the SE corner of tiles[x − 1][y − 1] and so on round; a missing neighbour
        // gives -31744, and an unknown corner gives 0.
        switch (corner)
        {
            case Tile.NW:
            {
                final Tile tile;
                if ( (tile = tiles[currX - 1][currY - 1]) == null ) return -31744;
                return tile.heights[Tile.SE];
            }
            case Tile.NE:
            {
                final Tile tile;
                if ( (tile = tiles[currX + 1][currY - 1]) == null ) return -31744;
                return tile.heights[Tile.SW];
            }
            case Tile.SE:
            {
                final Tile tile;
                if ( (tile = tiles[currX + 1][currY + 1]) == null ) return -31744;
                return tile.heights[Tile.NW];
            }
            case Tile.SW:
            {
                final Tile tile;
                if ( (tile = tiles[currX - 1][currY + 1]) == null ) return -31744;
                return tile.heights[Tile.NE];
            }
        }
        return 0;
    }
    
    /**
     * Compares two tile edges for walkability.
     * 
     * @param currX X coordinate of this tile (in grid coordinates)
     * @param currY Y coordinate of this tile
     * @param edgeIndex the edge of interest (4 north, 5 east, 6 south, 7 west)
     * @return 0 for 'same height', 1 if the neighbour is lower or missing, 2 if it is higher or this tile is missing
     */
    public final int compareEdge( int currX, int currY, int edgeIndex ) {
        // Both tiles null compare equal and give 0. Example on the north edge: this NW = NE = 100
        // and neighbour SW = 125, SE = 60; no neighbour corner tops 130, but 60 + 30 < 100, so the
        // result is 1. An edgeIndex outside 4 to 7 gives 0.
        final Tile currTile = tiles[currX][currY];
        Tile otherTile = null;

       switch (edgeIndex)
        {
            case 4: // NORTH
            {
                otherTile = tiles[ currX ][ currY - 1 ];
                if( currTile == otherTile ) return 0;                   
                if( currTile != null && otherTile == null ) return 1;                   
                if ( currTile == null && otherTile != null ) return 2;
                // In every case, any shared neighbour corner more than 30 above this tile's gives
                // 2; failing that, any more than 30 below gives 1.
                if ( otherTile.heights[ Tile.SW ] <= currTile.heights[ Tile.NW ] + 30 && otherTile.heights[ Tile.SE ] <= currTile.heights[ Tile.NE ] + 30 )
                {
                    if ( otherTile.heights[ Tile.SW ] + 30 >= currTile.heights[ Tile.NW ] && otherTile.heights[ Tile.SE ] + 30 >= currTile.heights[ Tile.NE ] )
                    {
                        return 0;
                    }
                    return 1;
                }
                return 2;
            }
            case 5: // EAST
            {
                otherTile = tiles[ currX + 1 ][ currY ];
                if( currTile == otherTile ) return 0;  
                if( currTile != null && otherTile == null ) return 1;   
                if ( currTile == null && otherTile != null ) return 2;
                if ( otherTile.heights[ Tile.NW ] <= currTile.heights[ Tile.NE ] + 30 && otherTile.heights[ Tile.SW ] <= currTile.heights[ Tile.SE ] + 30 )
                {
                    if ( otherTile.heights[Tile.NW] + 30 >= currTile.heights[Tile.NE] && otherTile.heights[Tile.SW] + 30 >= currTile.heights[Tile.SE])
                    {
                        return 0;
                    }
                    return 1;
                }
                return 2;
            }
            case 6: // SOUTH
            {
                otherTile = tiles[ currX ][ currY + 1 ];
                if( currTile == otherTile ) return 0;    
                 if( currTile != null && otherTile == null ) return 1;   
               if ( currTile == null && otherTile != null ) return 2;
                if ( otherTile.heights[Tile.NW] <= currTile.heights[Tile.SW] + 30 && otherTile.heights[Tile.NE] <= currTile.heights[Tile.SE] + 30)
                {
                    if ( otherTile.heights[ Tile.NW ] + 30 >= currTile.heights[ Tile.SW ] && otherTile.heights[ Tile.NE ] + 30 >= currTile.heights[ Tile.SE ] )
                    {
                        return 0;
                    }
                    return 1;
                }
                return 2;
            }
            case 7: // WEST
            {
                otherTile = tiles[ currX - 1 ][ currY ];
                if( currTile == otherTile ) return 0;  
                if( currTile != null && otherTile == null ) return 1; 
                if ( currTile == null&& otherTile != null ) return 2;
                if ( otherTile.heights[Tile.NE] <= currTile.heights[Tile.NW] + 30 && otherTile.heights[Tile.SE] <= currTile.heights[Tile.SW] + 30 )
                {
                    if ( otherTile.heights[ Tile.NE ] + 30 >= currTile.heights[ Tile.NW ] && otherTile.heights[ Tile.SE ] + 30 >= currTile.heights[ Tile.SW ] )
                    {
                        return 0;
                    }
                    return 1;
                }
                return 2;
            }
        }
        return 0;
    }


    
    /**
     * Distances are squares divided by 1024, so radius 512 gives r2 256. Only when the point lies
     * within the radius of the pivot corner does it set normal and return the neighbour's corner
     * height plus VectorMath.sqrt(r2 - d²) minus reqHeight. Otherwise it returns 0 and leaves
     * normal alone. A missing neighbour adds -31744, which makes the cost strongly negative.
     */
    private int cornerCost( int currX, int currY, int tx, int tz, int reqHeight, int radius, int pivotIndex, int[] normal )
    {
        int cost = 0;

        final int currentTerm;
        int nextTerm;

        int nextHeight;        
        
        // Example: radius 512 with tx = tz = 256 at the NW pivot gives r2 = 256 and a squared
        // distance of 131072 >> 10 = 128, so the point is inside and the added term is
        // VectorMath.sqrt of 128.
        final int r2 = radius * radius >> 10;
              
        // Each case measures from its own corner in tile-local units: NW from (0, 0), NE from
        // (1024, 0), SE from (1024, 1024) and SW from (0, 1024).
        switch(pivotIndex)
        {
            case Tile.NW:
            {
                // NW
                if ( ( currentTerm = ( tx * tx + tz * tz ) >> 10 ) < r2 )
                {
                    nextTerm = VectorMath.sqrt( r2 - currentTerm );
                    nextHeight = getNeighborHeight( currX, currY, pivotIndex );
                    normal[ 0 ] = TileMap.diagonalNormal[ 0 ];
                    normal[ 1 ] = TileMap.diagonalNormal[ 1 ];
                    normal[ 2 ] = TileMap.diagonalNormal[ 2 ];
                    // chooseTriangle adds the winning cost to the height, so a positive value
                    // lifts the body.
                    cost = nextHeight + nextTerm - reqHeight; 
                }
                return cost;
            }
            case Tile.NE:
            {
                // NE
                if ( ( currentTerm = ( ( 1024 - tx ) * ( 1024 - tx ) + tz * tz ) >> 10 ) < r2 )
                {
                    nextTerm = VectorMath.sqrt( r2 - currentTerm );
                    nextHeight = getNeighborHeight( currX, currY, pivotIndex );
                        normal[0] = -TileMap.diagonalNormal[0];
                        normal[1] = TileMap.diagonalNormal[1];
                        normal[2] = TileMap.diagonalNormal[2];
                    cost = nextHeight + nextTerm - reqHeight; 
                    
                    
                }
                return cost;
            }
            case Tile.SE:
            {
                // SE
                if ( ( currentTerm = ( ( 1024 - tx ) * ( 1024 - tx ) + ( 1024 - tz ) * ( 1024 - tz ) ) >> 10 ) < r2 )
                {
                    nextTerm = VectorMath.sqrt( r2 - currentTerm );
                    nextHeight = getNeighborHeight( currX, currY, pivotIndex );

                    normal[0] = -TileMap.diagonalNormal[0];
                    normal[1] = -TileMap.diagonalNormal[1];
                    normal[2] = TileMap.diagonalNormal[2];
                    
                    cost = nextHeight + nextTerm - reqHeight; 
                    
                }
                return cost;
            }
            case Tile.SW:
            {
                // SW
                if ( ( currentTerm = ( tx * tx + ( 1024 - tz ) * ( 1024 - tz ) ) >> 10 ) < r2 )
                {
                    nextTerm = VectorMath.sqrt( r2 - currentTerm );
                    nextHeight = getNeighborHeight( currX, currY, pivotIndex );

                    normal[0] = TileMap.diagonalNormal[0];
                    normal[1] = -TileMap.diagonalNormal[1];
                    normal[2] = TileMap.diagonalNormal[2];      
                    cost = nextHeight + nextTerm - reqHeight; 
                    
                }
                return cost;
            }
            // An unknown pivot gives 0 and writes no normal.
            default:
            return 0x00;            
        }
    }    
    
    /**
     * Cost for one edge of this tile against the neighbour across it. normal first takes that
     * neighbour's plane normal for the quadrant named in each case; a missing neighbour returns
     * -31744 with normal untouched. Mode 0 tests a point one radius back along that normal, mode 1
     * gives 0, mode 2 tests the circle against the shared edge, and any other mode gives 0.
     */
    private int edgeCost( int currX, int currY, int tx, int tz, int reqHeight, int radius, int edgeIndex, int mode, final int[] normal )
    {
        int cost = 0;
        
        Tile otherTile;
        
        otherTile = null;
        
        switch ( edgeIndex )
        {
            case 4: // NORTH
            {
                otherTile = tiles[ currX ][ currY - 1 ];
                if( otherTile != null ) otherTile.getNormal( Tile.SE, normal );
                break;
            }
            case 5: // EAST
            {
                otherTile = tiles[ currX + 1 ][ currY ];
                if( otherTile != null ) otherTile.getNormal( Tile.SW, normal );
                break;
            }   
            case 6: // SOUTH
            {
                otherTile = tiles[ currX ][ currY + 1 ];
                if( otherTile != null ) otherTile.getNormal( Tile.NW, normal );
                break;
            }       
            case 7: // WEST
            {
                otherTile = tiles[ currX - 1 ][ currY ];
                if( otherTile != null ) otherTile.getNormal( Tile.NE, normal );
                break;
            }    
        }   
        
        if ( otherTile == null ) return -31744;

        switch ( mode )
        {
            case 0: // vertical
            {
                // Normal parts are in 1/1024 units, so radius 128 with normal x 512 moves x by
                // −64.
                final int nextX = tx - ( radius * normal[ 0 ] >> 10 );
                final int nextY = tz - ( radius * normal[ 1 ] >> 10 );
                final int nextH = reqHeight - ( radius * normal[ 2 ] >> 10 );
                
                // A stepped point still on this tile costs nothing; otherwise + 1024 and % 1024
                // wrap it onto the neighbour's local grid, which holds for values from −1024 to
                // 2047.
                if ( 0 <= nextX && nextX < 1024 && 0 <= nextY && nextY < 1024 ) return 0;
                final int edgeH = otherTile.getHeight( ( nextX + 1024 ) % 1024, ( nextY + 1024 ) % 1024 );
                
                cost = edgeH - nextH;
                // Only a stepped point below the neighbour's surface costs anything, namely the
                // depth edgeH − nextH.
                if ( nextH < edgeH ) return cost;
                return 0;
            }                   
            case 1: // side wall normal
            {       
                return 0;
            }
            case 2: // edge test
            {       
                int x;
                int height = 0; 
                int[] edgeNormal = TileMap.normalNorth;
                
                switch (edgeIndex) {
                    case 4: // NORTH
                        // x is the distance from the tested edge, tz for north, 1024 − tx for
                        // east, 1024 − tz for south and tx for west; height is the neighbour's
                        // height at the matching point on the shared edge.
                        x = tz;
                        height = otherTile.getHeight( tx, 1024 );
                        edgeNormal = TileMap.normalNorth;
                        break;
                    case 5: // EAST
                        x = 1024 - tx;
                        height = otherTile.getHeight( 0, tz );
                        edgeNormal = TileMap.normalWest;
                        break;
                    case 6: // SOUTH
                        x = 1024 - tz;
                        height = otherTile.getHeight( tx, 0 );
                        edgeNormal = TileMap.normalSouth;
                        break;
                    case 7: // WEST
                        x = tx;
                        height = otherTile.getHeight( 1024, tz );
                        edgeNormal = TileMap.normalEast;
                        break;
                    default:
                        x = 1024;
                        break;
                }
                
                // If we're farther from the edge than the radius then just return no cost                
                if ( x > radius ) return 0;
                
                // Height of the circle above the edge of the neighbouring tile
                final int h2 = VectorMath.sqrt( radius * radius - x * x >> 10 ) + height;
                
                // The fixed edge normal is written only within radius; beyond it normal keeps the
                // neighbour's plane normal set above.
                normal[ 0 ] = edgeNormal[ 0 ];
                normal[ 1 ] = edgeNormal[ 1 ];
                normal[ 2 ] = edgeNormal[ 2 ];                    

                // The cost may be negative; with radius 512 and x = 0, h2 is the neighbour's edge
                // height plus the square root of 262144 >> 10 = 256.
                cost = h2 - reqHeight;
                
                return cost;
            }
        }
        
        return 0;
    }
    
    /**
     * Picks the largest correction among two edges and one corner. out_calculatedHeight[0] gets
     * the height and [1] gets the winner: 0 or 1 for an edge, 2 for the corner, 3 when nothing
     * changed. out_normal is written only on a change. collisionEdges and collisionModes need
     * two entries each.
     */
    public final void chooseTriangle( final int radius, final int reqHeight, final int currX, 
                                         final int currY, final int tx, final int tz, 
                                         final int[] collisionEdges,
                                         final int[] collisionModes,
                                         final int collisionCorner,
                                         //"output" values
                                         final int[] out_normal,
                                         final int[] out_calculatedHeight
                                         ) {        
            //**** Vertical collision handling
            
        int bestIndex;
        int i;
        
        // reqHeight is the base for all three costs; only the winning cost is added to it.
        int currHeight = reqHeight;

        out_calculatedHeight[ 0 ] = currHeight;
        out_calculatedHeight[ 1 ] = 3;

        // Collide with each triangle and store the best it says about vertical
        // position, then we just have to compare between the results
        for ( i = 0; i < 2; ++i )
        {
            // Each cost writes its normal into its own slot of normals, so the winner's normal can
            // be copied after the comparison.
            costs[i] = edgeCost( currX, currY, tx, tz, currHeight, radius, collisionEdges[i], collisionModes[i], normals[i]);
        }
        // Ties go to edge 1.
        bestIndex = costs[0] > costs[1] ? 0 : 1;
        costs[2] = cornerCost( currX, currY, tx, tz, currHeight, radius, collisionCorner, normals[2] );
        
        // The corner replaces the better edge only if it beats it by more than 0x40 (64): edge
        // costs 40 and 10 with corner 90 keep edge 0, since 104 is not below 90, while corner 110
        // would win.
        if( costs[ bestIndex ] + 0x40 < costs[ 2 ] )
        {
            bestIndex = 2;
        }
        
        // A correction of 0x1e (30) or less is dropped, leaving the outputs at reqHeight and index
        // 3.
        if ( costs[ bestIndex ] > 0x1e )
        {
        out_normal[ 0 ] = normals[ bestIndex ][ 0 ];
        out_normal[ 1 ] = normals[ bestIndex ][ 1 ];
        out_normal[ 2 ] = normals[ bestIndex ][ 2 ]; 
            currHeight += costs[ bestIndex ];      
        out_calculatedHeight[ 0 ] = currHeight;
        out_calculatedHeight[ 1 ] = bestIndex;    
        }        
    }    
}
