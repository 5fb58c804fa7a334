/*
 * Hooks the activity's resume and stop, logging how long it stayed in the background and hiding
 * the navigation on each resume.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/** What the activity does on resume and stop besides its own steps. */
public final class LifecycleHandler {
    public static final Logger LOG = LoggerFactory.getLogger(LifecycleHandler.class);

    private final OblaLixActivity activity;
    private long stoppedAt;

    public LifecycleHandler(OblaLixActivity activity) {
        this.activity = activity;
    }

    public void onResume() {
        // A stoppedAt of zero means no stop since the last resume; a stop 90500 ms ago logs 90 s,
        // since the division truncates.
        if (stoppedAt > 0L) {
            Log.info(LOG, "activity back after %d s in the background", (System.currentTimeMillis() - stoppedAt) / 1000L);
            stoppedAt = 0L;
        }
        activity.hideNavigation();
    }

    public void onStop() {
        stoppedAt = System.currentTimeMillis();
    }
}
