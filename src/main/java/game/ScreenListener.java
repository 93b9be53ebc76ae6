package game;

/**
 * Receives the progress steps of a screen's bar and the actions of its soft keys.
 */
public interface ScreenListener {
	public void onProgress(int progress);

	public void handleAction(int actionId, int param);
}
