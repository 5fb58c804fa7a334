package unnamed;

import java.util.Arrays;
import java.util.List;

/** Builds the branding parts of the descriptor from the values read, rejecting (null) what is incomplete. */
public final class ModelFactory {

    public static final Companion Companion = new Companion();

    /** The corners a watermark may sit in. */
    public static final List<String> CORNERS = Arrays.asList("top-left", "top-right", "bottom-left", "bottom-right");

    private ModelFactory() {
    }

    public static final class Companion {

        private Companion() {
        }

        /** An ad needs its media and a positive duration; the weight is 1 unless a positive one is given. */
        public AdItem createAdItem(Integer mediaId, Long durationMs, String campaignId, Integer weight,
                String background) {
            if (mediaId == null || durationMs == null || durationMs <= 0L) {
                return null;
            }
            return new AdItem(mediaId, durationMs, campaignId, weight != null && weight > 0 ? weight : 1, background);
        }

        /** An ad overlay needs a positive interval, its media and a positive duration. */
        public AdOverlay createAdOverlay(Long everyMs, Integer mediaId, Long durationMs, String background,
                String campaignId) {
            if (everyMs == null || everyMs <= 0L || mediaId == null || durationMs == null || durationMs <= 0L) {
                return null;
            }
            return new AdOverlay(everyMs, mediaId, durationMs, background, campaignId);
        }

        /**
         * A watermark needs one of the {@link #CORNERS} and a size between 0 and 100 percent; the opacity is
         * 1 unless one between 0 and 1 is given.
         */
        public Watermark createWatermark(String corner, Double sizePct, Double opacity) {
            if (corner == null || !CORNERS.contains(corner) || sizePct == null || sizePct <= 0.0 || sizePct > 100.0) {
                return null;
            }
            return new Watermark(corner, sizePct,
                    opacity != null && opacity > 0.0 && opacity <= 1.0 ? opacity : 1.0);
        }

        /** What is painted behind the regions: black while loading, before activation or without a background. */
        public String createBackground(String background, boolean loading, boolean activated) {
            return loading || !activated || background == null || background.trim().isEmpty() ? "#000000" : background;
        }
    }
}
