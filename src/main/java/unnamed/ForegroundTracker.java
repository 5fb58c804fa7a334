package unnamed;

import android.app.Activity;

/** Marks the player's activity as the one in front when it resumes. */
public final class ForegroundTracker {
    private ForegroundTracker() {
    }

    public static void markResumed(Activity activity) {
        AppState.inForeground = true;
    }
}
