package model3d;

public final class TriSmoother {
    public int[] first = new int[ 3 ];
    public int[] second = new int[ 3 ];
    public int[] third = new int[ 3 ];

    public int index = 0;

    public int[] average = new int[ 3 ];
    public int[] history = new int[ 3 ];

    public boolean ready = false;

    public TriSmoother() {
    }

    public void update() {
        int i;
        for ( i = 0; i < 3; ++i ) {
            // Division truncates toward zero, unlike QuadSmoother's shift, so -1, 0, 0 average to
            // 0.
            average[ i ] = ( first[ i ] + second[ i ] + third[ i ] ) / 3;
        }
    }
}
