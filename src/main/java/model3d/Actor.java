/*
 * Abstract base for figures placed on a Stage: each actor keeps its stage, that stage's tile map,
 * a position, a visibility flag and its own FigureLayout, while subclasses supply update, render
 * and animate. setTransform builds a world matrix in six static transforms, which the first
 * constructed actor creates and all actors share. It then loads that matrix into the actor's
 * layout, together with the stage's screen centre and perspective.
 */
package model3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Base class for placed figures. animate takes game.objects.Player, the marble, which extends
 * this class.
 */
public abstract class Actor {
    protected Stage owner;
    protected TileMap tileMap;
    protected FigureLayout layout;

    public static AffineTrans worldTrans;
    public static AffineTrans translateTrans;
    public static AffineTrans scaleTrans;    
    protected static Figure redSpot;  

    private static AffineTrans rotationTrans;
    private static AffineTrans rotationYTrans;
    private static AffineTrans rotationZTrans;    
    

    public int[] position;
    protected boolean visible;

    public abstract boolean update( int elapsed, int clock );
    public abstract void render( Graphics3D g3d );
    public abstract void animate( final game.objects.Player consumer, final int time );

    /**
     * tileMap takes stage.map as it is at construction; a later change of the stage's map is not
     * seen by this actor.
     */
    public Actor( final Stage stage ) {
        owner = stage;
        tileMap = owner.map;
        position = new int[ 3 ];        
        visible = false;
        layout = new FigureLayout();

        // The first actor constructed creates all six shared transforms; translateTrans being null
        // stands for the whole set.
        if ( translateTrans == null ) {
            translateTrans = new AffineTrans();
            rotationTrans = new AffineTrans();
            rotationYTrans = new AffineTrans();
            rotationZTrans = new AffineTrans();
            worldTrans = new AffineTrans();
            
            scaleTrans = new AffineTrans();
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    protected synchronized final void setTransform( final int x, final int y, final int z, final int rotX, final int rotY, final int rotZ, final int scale ) {
        // Positions are held at eight times the transform's units; the arithmetic shift rounds
        // down, so x = 8000 gives 1000 and x = -9 gives -2.
        final int actualX = x >> 3;
        final int actualY = y >> 3;
        final int actualZ = z >> 3;                
        
        translateTrans.setIdentity();        
        translateTrans.m03 += actualX;
        translateTrans.m13 += actualY;
        translateTrans.m23 += actualZ;
        
        // All-zero arguments take the short path, world = view × translate. A scale of 0 means no
        // scaling, not a collapse to a point.
        if ( ( rotX == 0 ) && ( rotY == 0 ) && ( rotZ == 0 ) && ( scale == 0 ) ) {
            worldTrans.mul( owner.viewTrans, Actor.translateTrans );
        }
        else {
            rotationTrans.setIdentity();

            if ( rotX != 0 ) rotationTrans.rotationX( rotX );
            if ( rotY != 0 ) { rotationYTrans.setIdentity(); rotationYTrans.rotationY( rotY ); rotationTrans.mul( rotationYTrans ); }
            if ( rotZ != 0 ) { rotationZTrans.setIdentity(); rotationZTrans.rotationZ( rotZ ); rotationTrans.mul( rotationZTrans ); }
            if ( scale != 0 ) {
                scaleTrans.set( scale,     0,     0, 0,
                                    0, scale,     0, 0,
                                    0,     0, scale, 0 );
                rotationTrans.mul( scaleTrans );
            }            
            
            // Yields translate × (Rx × Ry × Rz × S), so the figure is scaled and rotated about its
            // own origin, then moved into place, then viewed.
            rotationTrans.mul( Actor.translateTrans, rotationTrans );

            worldTrans.mul( owner.viewTrans, rotationTrans );
        }
            
        layout.setCenter( owner.centerX, owner.centerY );
        layout.setAffineTrans( Actor.worldTrans );
        layout.setPerspective( 10, 30000, Stage.perspectiveAngle );        
    }

    /**
     * Default radius; subclasses may override it.
     */
    public int getRadius() {
        return 128;
    }

    /**
     * params is ignored here; subclasses may use it.
     */
    public void setVisible(boolean visible, int[] params) {
        this.visible = visible;
    }
}
