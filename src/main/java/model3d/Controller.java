package model3d;

/**
 * The game's sound cues: play queues a cue by priority, and isPlaying tells whether it is still
 * queued or playing; the meaning of mode and level is up to implementations.
 */
public interface Controller {
    public void reset();

    public void setMode( int mode );

    public void setLevel( int level );

    public boolean isPlaying( int cue );

    public void play( int cue, int priority );

    public void update();
}
