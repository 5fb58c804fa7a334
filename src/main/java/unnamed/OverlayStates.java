package unnamed;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;

/** The states of the black status overlay and how they are worked out from the regions' statuses. */
public final class OverlayStates {

    private OverlayStates() {
    }

    /** The last status a region reported ("loading", "playing", "idle", "finished", "error") and its message. */
    public static final class RegionStatus {
        private final String status;
        private final String message;

        public RegionStatus(String status, String message) {
            this.status = status;
            this.message = message;
        }

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    /** What the overlay shows: a status key (crash, not-ready, failing, loading, idle), a detail, since when. */
    public static final class OverlayStatus {
        private final String statusKey;
        private final String message;
        private final long sinceMs;

        public OverlayStatus(String statusKey, String message, long sinceMs) {
            this.statusKey = statusKey;
            this.message = message;
            this.sinceMs = sinceMs;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public String getMessage() {
            return message;
        }

        public long getSinceMs() {
            return sinceMs;
        }

        @Override
        public String toString() {
            return statusKey + (message != null ? " (" + message + ")" : "") + " since " + sinceMs;
        }
    }

    /** Works out the overlay's state; an instance is the last crash saved (its message and time). */
    public static final class StateCalculator {
        /** Nothing has played for this long before the overlay shows. */
        public static final long BLACK_GRACE_MS = 15_000L;
        /** A crash this long before the screen went black (or later) explains it. */
        public static final long CRASH_WINDOW_MS = 5 * 60_000L;
        /** An idle screen is reported once it has been idle this long. */
        public static final long IDLE_REPORT_MS = 60_000L;

        private final String crashMessage;
        private final long crashAtMs;

        public StateCalculator(String crashMessage, long crashAtMs) {
            this.crashMessage = crashMessage;
            this.crashAtMs = crashAtMs;
        }

        /**
         * The state to show, or null: disabled, no region reported yet, one plays, or the screen has
         * been black for less than the grace time. Else, first that applies: a recent crash, no ready
         * media, a failing region, a loading region, idle.
         */
        public static OverlayStatus compute(long now, boolean enabled, boolean hasAnyMedia,
                                            List<RegionStatus> regions, long blackSince,
                                            StateCalculator savedCrash) {
            if (!enabled || regions.isEmpty() || now - blackSince < BLACK_GRACE_MS) {
                return null;
            }
            RegionStatus failing = null;
            boolean loading = false;
            for (RegionStatus region : regions) {
                if ("playing".equals(region.getStatus())) {
                    return null;
                }
                if (failing == null && "error".equals(region.getStatus())) {
                    failing = region;
                }
                loading |= "loading".equals(region.getStatus());
            }
            if (savedCrash != null && savedCrash.crashAtMs >= blackSince - CRASH_WINDOW_MS) {
                return new OverlayStatus("crash", savedCrash.crashMessage, blackSince);
            }
            if (!hasAnyMedia) {
                return new OverlayStatus("not-ready", null, blackSince);
            }
            if (failing != null) {
                return new OverlayStatus("failing", failing.getMessage(), blackSince);
            }
            return new OverlayStatus(loading ? "loading" : "idle", null, blackSince);
        }

        /** An idle screen whose regions have playlist items is reported once it has been idle a while. */
        public static boolean shouldSendIdle(long now, OverlayStatus displaying, boolean hasInheritedMedia) {
            return displaying != null && "idle".equals(displaying.getStatusKey()) && hasInheritedMedia
                    && now - displaying.getSinceMs() >= IDLE_REPORT_MS;
        }

        /** The error report for a state: its message, and the diagnostics as "name: value" lines. */
        public static Pair<String, String> buildErrorDetails(OverlayStatus status,
                                                             List<Pair<String, String>> diagnostics) {
            String message = "Black screen: " + status.getStatusKey()
                    + (status.getMessage() != null ? " - " + status.getMessage() : "");
            StringBuilder details = new StringBuilder();
            for (Pair<String, String> item : diagnostics) {
                details.append(item.getFirst()).append(": ").append(item.getSecond()).append('\n');
            }
            return TuplesKt.to(message, details.toString());
        }
    }
}
