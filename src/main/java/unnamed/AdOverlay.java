/*
 * An immutable ad setting read by AdManager: how long to wait between ads, and the media, length,
 * background and campaign used when there is no weighted ads list.
 */
package unnamed;

/** An ad played over the main region every {@code everyMs}, for {@code durationMs}. */
public final class AdOverlay {

    /**
     * AdManager orders an ad only once at least this many ms have passed since the last ad
     * started, or since the AdManager was created; 0 allows one on every tick.
     */
    private final long everyMs;
    private final int mediaId;
    private final long durationMs;
    private final String background;
    private final String campaignId;

    public AdOverlay(long everyMs, int mediaId, long durationMs, String background, String campaignId) {
        this.everyMs = everyMs;
        this.mediaId = mediaId;
        this.durationMs = durationMs;
        this.background = background;
        this.campaignId = campaignId;
    }

    public long getEveryMs() {
        return everyMs;
    }

    public int getMediaId() {
        return mediaId;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getBackground() {
        return background;
    }

    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public String toString() {
        // The background is left out of the text.
        return "AdOverlay{everyMs=" + everyMs + ", mediaId=" + mediaId + ", durationMs=" + durationMs
                + ", campaignId=" + campaignId + "}";
    }
}
