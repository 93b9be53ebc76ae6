package model3d;

public final class QuadSmoother {
    public int[] first = new int[ 3 ];
    public int[] second = new int[ 3 ];
    public int[] third = new int[ 3 ];
    public int[] fourth = new int[ 3 ];

    public int color = 0;

    public int[] center = new int[ 3 ];
    public int[] normal = new int[ 3 ];

    public boolean visible = false;

    public QuadSmoother() {
    }

    /**
     * The >> 2 rounds down rather than toward zero, so samples -1, 0, 0, 0 average to -1. color,
     * visible and normal are not touched here.
     */
    public void update() {
        int i;
        for ( i = 0; i < 3; ++i ) {
            center[ i ] = ( first[ i ] + second[ i ] + third[ i ] + fourth[ i ] ) >> 2;
        }
    }
}
