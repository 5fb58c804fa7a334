package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.function.Supplier;

/** Builds the exhibition line and the visibility of a region. */
public final class StatsBuilder {

    private StatsBuilder() {
    }

    /**
     * Percent of the region's rectangle that is on the screen and not covered by the regions above it:
     * null when its layout is not known yet, 0 when it can't be seen at all.
     */
    public static Integer computeVisibility(boolean measured, boolean focused, RegionBounds bounds, int screenWidth,
            int screenHeight, Supplier<List<RegionBounds>> covering) {
        if (!measured) {
            return null;
        }
        long area = (long) bounds.width * bounds.height;
        if (!focused || area <= 0L) {
            return 0;
        }
        RegionBounds screen = new RegionBounds(0, 0, screenWidth, screenHeight);
        long visible = bounds.overlap(screen);
        for (RegionBounds other : covering.get()) {
            visible -= bounds.overlap(other);
        }
        return (int) Math.round(Math.max(0L, visible) * 100.0 / area);
    }

    /** One line of the exhibitions log, a JSON object. */
    public static String formatExhibition(String date, int mediaId, String title, boolean success, String extra,
            Integer regionId, Integer playlistId, StatsPayload stats) {
        try {
            JSONObject json = new JSONObject();
            json.put("date", date);
            json.put("mediaId", mediaId);
            json.put("title", title);
            json.put("success", success);
            json.put("extra", extra);
            json.put("regionId", regionId != null ? regionId : JSONObject.NULL);
            json.put("playlistId", playlistId != null ? playlistId : JSONObject.NULL);
            json.put("stats", stats != null ? stats.toJson() : JSONObject.NULL);
            return json.toString();
        } catch (JSONException e) {
            return date + " " + mediaId + " " + success;
        }
    }
}
