/*
 * Turns player events into log lines on the "oblalix.analytics" logger. init only records that it
 * ran, and events logged before it get a note appended.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the analytics service: player events (exhibitions, restarts) go to the log. */
public final class Analytics {
    public static final Logger LOG = LoggerFactory.getLogger("oblalix.analytics");
    /**
     * Volatile, so the flag set by init on one thread is seen by logEvent on others.
     */
    private static volatile boolean initialized;

    private Analytics() {
    }

    public static void init(Context context) {
        initialized = true;
        Log.debug(LOG, "analytics started for %s", context.getPackageName());
    }

    public static void logEvent(String name, Bundle params) {
        // A TreeMap sorts the keys, so each event prints its values in a stable order.
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.info(LOG, "event %s %s%s", name, values, initialized ? "" : " (analytics not started)");
    }
}
