package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Trail of the activity's life-cycle events, written to the log. */
public final class Breadcrumbs {
    public static final Logger LOG = LoggerFactory.getLogger(Breadcrumbs.class);

    private Breadcrumbs() {
    }

    public static void add(String event) {
        Log.debug(LOG, "breadcrumb: %s", event);
    }

    public static void add(String event, BreadcrumbData data) {
        Log.debug(LOG, "breadcrumb: %s {%s}", event, data);
    }
}
