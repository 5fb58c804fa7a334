/*
 * Builds the JSON body for one region's timeline: its id plus past, now and next entries. It hands
 * the body to ServerApi.sendTimeline. The two toJson overloads turn entry lists into arrays and
 * each entry into an object.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Sends a region's timeline (past, now, next) to the server. */
public final class TimelineReporter {

    private TimelineReporter() {
    }

    public static void send(Context context, TimelineRegion report) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("regionId", report.getId());
        body.put("past", toJson(report.getPast()));
        // When there is no current entry, "now" is sent as an explicit JSON null, not left out.
        body.put("now", report.getNow() != null ? toJson(report.getNow()) : JSONObject.NULL);
        body.put("next", toJson(report.getNext()));
        ServerApi.getInstance().sendTimeline(context, body);
    }

    /**
     * Entries keep their list order in the array.
     */
    static JSONArray toJson(List<TimelineEntry> entries) throws JSONException {
        JSONArray array = new JSONArray();
        for (TimelineEntry entry : entries) {
            array.put(toJson(entry));
        }
        return array;
    }

    static JSONObject toJson(TimelineEntry entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mediaId", entry.getMediaId());
        json.put("startAt", entry.getStartAt());
        // An unknown duration is written as JSON null. The status and force keys are written only
        // when set, so "force": false never appears.
        json.put("durationMs", entry.getDurationMs() != null ? entry.getDurationMs() : JSONObject.NULL);
        if (entry.getStatus() != null) {
            json.put("status", entry.getStatus());
        }
        if (entry.getForce()) {
            json.put("force", true);
        }
        return json;
    }
}
