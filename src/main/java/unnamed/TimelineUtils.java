package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The region timeline report: its past entries, the status of a media type and the report's id. */
public final class TimelineUtils {
    /** How many finished entries a region keeps for its report. */
    public static final int MAX_PAST = 6;

    private TimelineUtils() {
    }

    /** The past entries with the new one appended, keeping the last {@link #MAX_PAST}. */
    public static List<TimelineEntry> append(List<TimelineEntry> entries, TimelineEntry entry) {
        List<TimelineEntry> result = new ArrayList<>(entries);
        result.add(entry);
        return result.size() > MAX_PAST ? new ArrayList<>(result.subList(result.size() - MAX_PAST, result.size())) : result;
    }

    /** A stream has no end of its own: it is reported "live"; other types have no fixed status. */
    public static String statusForType(String type) {
        return MediaType.VIDEO_STREAM.name().equals(type) ? "live" : null;
    }

    /** The timeline of a region is reported under the region's id. */
    public static int timelineId(int regionId) {
        return regionId;
    }
}
