/*
 * A singleton that maps playback results to analytics events: a successful exhibition, a failed
 * one, or a free-text detail.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

/** Hands exhibitions and playback details to the analytics. */
public final class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void track(Context context, PlaybackEvent event) {
        // The context is not used; the event name depends only on event.success.
        Analytics.logEvent(event.success ? "exhibition" : "exhibition_failed", event.toBundle());
    }

    public void trackDetail(String detail) {
        Bundle bundle = new Bundle();
        bundle.putString("detail", detail);
        Analytics.logEvent("playback_detail", bundle);
    }
}
