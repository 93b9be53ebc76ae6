/*
 * Three corner points with colour, normal and visibility; update sets center to their per-axis
 * mean, and / 3 truncates toward zero, so −1, 0, 0 give 0.
 */
package model3d;

public final class TriSmoother {
    public int[] first = new int[ 3 ];
    public int[] second = new int[ 3 ];
    public int[] third = new int[ 3 ];

    public int color = 0;

    public int[] center = new int[ 3 ];
    public int[] normal = new int[ 3 ];

    public boolean visible = false;

    public TriSmoother() {
    }

    public void update() {
        int i;
        for ( i = 0; i < 3; ++i ) {
            center[ i ] = ( first[ i ] + second[ i ] + third[ i ] ) / 3;
        }
    }
}
