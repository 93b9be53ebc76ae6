/*
 * Linearly interpolates vertex values: the Player fills per-vertex rates for the span endTime −
 * startTime, and each result is start + span × rate >> 10, so span 512 with rate 4 adds 2.
 */
package model3d;

import game.objects.Player;

public final class Interpolator extends Renderer {
    private int[] deltas;
    private int vertexCount;

    public Interpolator( final int vertexCount ) {
        this.deltas = new int[ vertexCount ];
        this.vertexCount = vertexCount;
    }

    public final void render( final int[] start, final int[] render, final int startTime, int endTime, final Player actor ) {
        actor.computeDeltas( start, endTime - startTime, this.deltas );

        for ( int i = 0; i < this.vertexCount; ++i ) {
            render[ i ] = start[ i ] + ( ( endTime - startTime ) * this.deltas[ i ] >> 10 );
        }
    }
}
