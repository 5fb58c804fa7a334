package unnamed;

/** What the sync connection asks of the player when the server requests it. */
public interface SyncCallbacks {

    String getClientVersion();

    /** The screen as an image of ScreenCapture's format, or null when there is nothing to show. */
    byte[] captureScreen();

    void onStatusRequested();

    void onUpdateRequested();
}
