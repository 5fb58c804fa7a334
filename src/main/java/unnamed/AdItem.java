/*
 * An immutable value for one ad, read by AdManager.pick: its media id, play length in ms, campaign
 * id, weight and background.
 */
package unnamed;

/** One ad of the rotation: the media it plays, for how long, and its weight among the others. */
public final class AdItem {

    private final int mediaId;
    private final long durationMs;
    private final String campaignId;
    /**
     * The ad's relative chance among the ads list. AdManager counts a negative weight as 0, and an
     * item weighted 0 is never picked.
     */
    private final int weight;
    private final String background;

    public AdItem(int mediaId, long durationMs, String campaignId, int weight, String background) {
        this.mediaId = mediaId;
        this.durationMs = durationMs;
        this.campaignId = campaignId;
        this.weight = weight;
        this.background = background;
    }

    public int getMediaId() {
        return mediaId;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public int getWeight() {
        return weight;
    }

    public String getBackground() {
        return background;
    }

    @Override
    public String toString() {
        // Used in AdManager's log lines; the background is left out.
        return "AdItem{mediaId=" + mediaId + ", durationMs=" + durationMs + ", campaignId=" + campaignId
                + ", weight=" + weight + "}";
    }
}
