/*
 * Remembers which background audio item started and when, and logs once how long it ran when
 * setSucceeded reports its end.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Follows the background audio: which item plays, and how its play ended. */
public final class AudioPlaybackTracker {
    public static final Logger LOG = LoggerFactory.getLogger(AudioPlaybackTracker.class);

    private MediaContent current;
    private long startedAt;

    /**
     * The playlist argument is not used. An item that was still current is replaced without being
     * logged.
     */
    public synchronized void onPlaying(MediaContent content, BackgroundPlaylist playlist) {
        this.current = content;
        this.startedAt = System.currentTimeMillis();
    }

    public synchronized void setSucceeded(boolean succeeded) {
        // Logs only while an item is current and then clears it, so a second call for the same
        // play does nothing.
        if (current != null) {
            Log.debug(LOG, "background audio %s %s after %d ms", current, succeeded ? "completed" : "failed",
                    System.currentTimeMillis() - startedAt);
            current = null;
        }
    }
}
