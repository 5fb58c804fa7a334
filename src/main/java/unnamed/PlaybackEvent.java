/*
 * Holds the details of one exhibition and flattens them into an Android Bundle with fixed keys for
 * the analytics. Every field is final except the from-order flag, which is set after construction
 * and must be set before toBundle for the bundle to carry it.
 */
package unnamed;

import android.os.Bundle;

/** One exhibition of a media, as the analytics hear of it. */
public final class PlaybackEvent {
    public final int mediaId;
    public final String title;
    public final String date;
    public final boolean success;
    public final String extra;
    public final Integer regionId;
    public final Integer playlistId;
    public final StatsPayload stats;
    private boolean fromOrder;

    public PlaybackEvent(int mediaId, String title, String date, boolean success, String extra, Integer regionId,
            Integer playlistId, StatsPayload stats) {
        this.mediaId = mediaId;
        this.title = title;
        this.date = date;
        this.success = success;
        this.extra = extra;
        this.regionId = regionId;
        this.playlistId = playlistId;
        this.stats = stats;
    }

    public void setFromOrder(boolean fromOrder) {
        this.fromOrder = fromOrder;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("media_id", mediaId);
        bundle.putString("media_title", title);
        bundle.putString("date", date);
        bundle.putBoolean("success", success);
        bundle.putString("extra", extra);
        // The optional ids are boxed so that an absent value leaves its key out of the bundle
        // instead of writing zero.
        if (regionId != null) {
            bundle.putInt("region_id", regionId);
        }
        if (playlistId != null) {
            bundle.putInt("playlist_id", playlistId);
        }
        // Visible percent is written only when stats exist and carry a value; otherwise the key is
        // absent.
        if (stats != null && stats.visiblePercent != null) {
            bundle.putInt("visible_percent", stats.visiblePercent);
        }
        bundle.putBoolean("from_order", fromOrder);
        return bundle;
    }
}
