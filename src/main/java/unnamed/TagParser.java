/*
 * Consumes exactly one JSON value from the reader whatever its type, so the caller's reader is
 * left positioned after the tags value.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads tags: an array of strings, or one comma-separated string; blanks are dropped. */
public final class TagParser {

    private TagParser() {
    }

    public static List<String> parse(JsonReader reader) throws IOException {
        List<String> tags = new ArrayList<>();
        if (reader.peek() == JsonToken.STRING) {
            // E.g. " a, ,b " splits into " a", " ", "b " and yields [a, b].
            for (String tag : reader.nextString().split(",")) {
                add(tags, tag);
            }
        } else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.STRING) {
                    add(tags, reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endArray();
        } else {
            reader.skipValue();
        }
        return tags;
    }

    private static void add(List<String> tags, String tag) {
        String trimmed = tag.trim();
        if (!trimmed.isEmpty()) {
            tags.add(trimmed);
        }
    }
}
