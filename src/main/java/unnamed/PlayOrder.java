/*
 * Immutable value tying one ad item to a region, a scheduled time and an order mode. The
 * constructor sets every field once and nothing changes them afterwards; the media id is read
 * through the held ad item.
 */
package unnamed;

/** One ad to play in a region: the ad item, its media and when it was ordered. */
public final class PlayOrder {
    private final int regionId;
    private final AdItem content;
    private final long scheduledTime;
    private final OrderMode mode;

    public PlayOrder(int regionId, AdItem content, long scheduledTime, OrderMode mode) {
        this.regionId = regionId;
        this.content = content;
        this.scheduledTime = scheduledTime;
        this.mode = mode;
    }

    public int getRegionId() {
        return regionId;
    }

    public AdItem getContent() {
        return content;
    }

    /**
     * -1 stands for an order that holds no ad item, instead of failing on a null content.
     */
    public int getMediaId() {
        return content != null ? content.getMediaId() : -1;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public OrderMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "PlayOrder{region=" + regionId + ", content=" + content + ", mode=" + mode + "}";
    }
}
