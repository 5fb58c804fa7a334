package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a region was on the screen when it showed a media, and how much of it could be seen. */
public final class StatsPayload {
    public final Integer x;
    public final Integer y;
    public final Integer width;
    public final Integer height;
    public final int z;
    public final int screenWidth;
    public final int screenHeight;
    /** Percent of the region that was visible; null when unknown. */
    public final Integer visiblePercent;

    public StatsPayload(Integer x, Integer y, Integer width, Integer height, int z, int screenWidth, int screenHeight,
            Integer visiblePercent) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.z = z;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.visiblePercent = visiblePercent;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", x != null ? x : JSONObject.NULL);
        json.put("y", y != null ? y : JSONObject.NULL);
        json.put("w", width != null ? width : JSONObject.NULL);
        json.put("h", height != null ? height : JSONObject.NULL);
        json.put("z", z);
        json.put("screenW", screenWidth);
        json.put("screenH", screenHeight);
        json.put("visible", visiblePercent != null ? visiblePercent : JSONObject.NULL);
        return json;
    }
}
