package unnamed;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/**
 * The activity's status monitor: each region's status goes to the black status overlay, and arms
 * that region's watchdog. A region that reports nothing new within the timeout of its last status
 * (plus a grace time) is stuck: the activity is told through onWatchdogStuck.
 */
public final class Watchdog {
    private static final Logger LOG = LoggerFactory.getLogger(Watchdog.class);
    /** Time a region gets past the timeout of its last status before it counts as stuck. */
    public static final long GRACE_MS = 60_000L;

    /** One region stuck in one status for a while. */
    public static final class StuckEvent {
        private final int regionId;
        private final String contentName;
        private final long durationMillis;

        public StuckEvent(int regionId, String contentName, long durationMillis) {
            this.regionId = regionId;
            this.contentName = contentName;
            this.durationMillis = durationMillis;
        }

        public int getRegionId() {
            return regionId;
        }

        public String getContentName() {
            return contentName;
        }

        public long getDurationMillis() {
            return durationMillis;
        }
    }

    private static final class Arm {
        final long token;
        final String name;
        final long sinceElapsed;

        Arm(long token, String name, long sinceElapsed) {
            this.token = token;
            this.name = name;
            this.sinceElapsed = sinceElapsed;
        }
    }

    public final BlackScreenOverlay overlay;
    private final OblaLixActivity activity;
    private final Map<Integer, Arm> arms = new HashMap<>();
    private long nextToken;

    public Watchdog(OblaLixActivity activity) {
        this.activity = activity;
        this.overlay = new BlackScreenOverlay(activity);
    }

    public boolean isOverlayShown() {
        return overlay.isOverlayAttached();
    }

    public void updateStatus(int regionId, String status) {
        updateStatus(regionId, status, null, false, null);
    }

    public void updateStatus(int regionId, String status, String msg) {
        updateStatus(regionId, status, msg, false, null);
    }

    /** An order's status does not count as the region's own page; timeoutMs is how long the status may last. */
    public void updateStatus(int regionId, String status, String msg, boolean isOrder, Long timeoutMs) {
        overlay.setRegionStatus(regionId, status, msg, null, !isOrder);
        if (!overlay.shown) {
            activity.runOnUi(() -> overlay.show());
        }
        long token;
        synchronized (arms) {
            token = ++nextToken;
            arms.put(regionId, new Arm(token, msg != null ? msg : status, SystemClock.elapsedRealtime()));
        }
        long timeout = timeoutMs != null ? Math.max(timeoutMs, 0L) : 0L;
        activity.runDelayed(() -> check(regionId, token), timeout + GRACE_MS);
    }

    public void clear(int regionId) {
        synchronized (arms) {
            arms.remove(regionId);
        }
        overlay.removeRegion(regionId);
    }

    /** Disarms every region and hides the overlay. */
    public void stop() {
        synchronized (arms) {
            arms.clear();
        }
        overlay.hide();
    }

    /** A region still in the status it was armed with is stuck; it stays armed and is checked again later. */
    private void check(int regionId, long token) {
        Arm arm;
        synchronized (arms) {
            arm = arms.get(regionId);
            if (arm == null || arm.token != token) {
                return;
            }
        }
        activity.runDelayed(() -> check(regionId, token), GRACE_MS);
        if (!activity.isRunning()) {
            return;
        }
        StuckEvent event = new StuckEvent(regionId, arm.name, SystemClock.elapsedRealtime() - arm.sinceElapsed);
        Log.warn(LOG, "Region %d stuck in '%s' for %d ms", regionId, arm.name, event.getDurationMillis());
        activity.onWatchdogStuck(event);
    }
}
