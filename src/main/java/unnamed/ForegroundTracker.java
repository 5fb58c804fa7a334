package unnamed;

import android.app.Activity;

/** Marks the player's activity as the one in front when it resumes. */
public final class ForegroundTracker {
    public static volatile long lastResumed;

    private ForegroundTracker() {
    }

    public static void markResumed(Activity activity) {
        lastResumed = System.currentTimeMillis();
        AppState.inForeground = true;
    }
}
