package model3d;

/**
 * Only signatures are given here; the meaning of mode, level, param and target is up to
 * implementations.
 */
public interface Controller {
    public void reset();

    public void setMode( int mode );

    public void setLevel( int level );

    public boolean isReady( int param );

    public void setTarget( int x, int y );

    public void update();
}
