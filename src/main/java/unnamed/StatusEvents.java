package unnamed;

import java.util.List;

/** Status events the overlay posts about the regions (a stalled page, an idle screen). */
public final class StatusEvents {

    private StatusEvents() {
    }

    /** One event: the region, its status and for how long it has held it. */
    public static final class StatusEvent {
        private final Integer regionId;
        private final String status;
        private final long durationMs;

        public StatusEvent(Integer regionId, String status, long durationMs) {
            this.regionId = regionId;
            this.status = status;
            this.durationMs = durationMs;
        }

        public Integer getRegionId() {
            return regionId;
        }

        public String getStatus() {
            return status;
        }

        public long getDurationMs() {
            return durationMs;
        }

        @Override
        public String toString() {
            return "StatusEvent{region=" + regionId + ", status=" + status + ", durationMs=" + durationMs + "}";
        }
    }

    /** The last status of a region's page, with its elapsedRealtime time; orders are not the page itself. */
    public static final class RegionStatusEntry {
        /** A page still loading after this long counts as stalled. */
        public static final long LOADING_STALL_MS = 30_000L;

        private final int regionId;
        private final String status;
        private final long atElapsedMs;
        private final Long entity;
        private final boolean displaying;

        public RegionStatusEntry(int regionId, String status, long atElapsedMs, Long entity, boolean displaying) {
            this.regionId = regionId;
            this.status = status;
            this.atElapsedMs = atElapsedMs;
            this.entity = entity;
            this.displaying = displaying;
        }

        /**
         * The event to send, or null: among the displayed pages that failed, or have been loading
         * too long, the one that has been so the longest.
         */
        public static StatusEvent pickEntry(long nowElapsedMs, List<RegionStatusEntry> entries) {
            RegionStatusEntry picked = null;
            for (RegionStatusEntry entry : entries) {
                long held = nowElapsedMs - entry.atElapsedMs;
                boolean stalled = "error".equals(entry.status)
                        || ("loading".equals(entry.status) && held >= LOADING_STALL_MS);
                if (entry.displaying && stalled && (picked == null || entry.atElapsedMs < picked.atElapsedMs)) {
                    picked = entry;
                }
            }
            return picked == null ? null
                    : new StatusEvent(picked.regionId, picked.status, nowElapsedMs - picked.atElapsedMs);
        }
    }
}
