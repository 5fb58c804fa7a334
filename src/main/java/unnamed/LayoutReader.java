/*
 * Reads one layout object from a JSON stream into a Layout and gives it the player descriptor its
 * type names. readLayout walks the object's keys in whatever order they come, storing layout
 * fields at once and holding player settings in locals. Once the object is closed, createPlayer
 * turns those settings into a descriptor, stamped with the layout's modified value and its
 * template data. The reader must be positioned at the start of the object, and it is left just
 * past its end.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.oblalix.player.audio.AudioPlayerDescriptor;
import tv.oblalix.player.jsonservice.JsonServicePlayerDescriptor;
import tv.oblalix.player.videostream.VideoStreamPlayerDescriptor;
import tv.oblalix.player.website.WebPagePlayerDescriptor;
import tv.oblalix.player.youtube.YouTubePlayerDescriptor;

/**
 * Reads a layout of the descriptor: {"id", "name", "modified", "size", "type", "url", "enabled",
 * "refreshSeconds", "volume", "params": {name: string}, "data"}; the type ("website", "youtube", "videostream",
 * "jsonservice", "audio", any other for a plain template) names the player descriptor its media get.
 */
public final class LayoutReader {

    /**
     * The single instance through which readLayout is called; the class itself cannot be built.
     */
    public static final Companion Companion = new Companion();

    private LayoutReader() {
    }

    public static final class Companion {

        private Companion() {
        }

        public Layout readLayout(JsonReader reader) throws IOException {
            Layout layout = new Layout();
            // Defaults for keys the object leaves out or sets to null: no url, disabled, a 60
            // second refresh, full volume, no params and no data.
            String url = "";
            boolean enabled = false;
            int refreshSeconds = 60;
            float volume = 1f;
            Map<String, Object> params = new LinkedHashMap<>();
            String data = "";
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A null value is skipped for any key, so the field or local keeps its default; a
                // null "type" leaves the type null, and then no player is made.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (name.equals("id")) {
                    layout.setId(reader.nextInt());
                } else if (name.equals("name")) {
                    layout.setName(reader.nextString());
                } else if (name.equals("modified")) {
                    layout.setModified(reader.nextString());
                } else if (name.equals("size")) {
                    layout.setSize(reader.nextLong());
                } else if (name.equals("type")) {
                    layout.setType(reader.nextString());
                } else if (name.equals("url")) {
                    url = reader.nextString();
                } else if (name.equals("enabled")) {
                    enabled = reader.nextBoolean();
                } else if (name.equals("refreshSeconds")) {
                    refreshSeconds = reader.nextInt();
                } else if (name.equals("volume")) {
                    volume = (float) reader.nextDouble();
                } else if (name.equals("params") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (reader.peek() == JsonToken.STRING) {
                            params.put(key, reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else if (name.equals("data") && reader.peek() == JsonToken.STRING) {
                    data = reader.nextString();
                } else {
                    // Unknown keys are skipped whole, nested values included, so the reader stays
                    // aligned on the next key.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // The player is built only after the whole object is read, because "type" may come
            // after the keys that carry its settings.
            layout.setPlayer(createPlayer(layout, url, enabled, refreshSeconds, volume, params, data));
            return layout;
        }

        private EmptyPlayer createPlayer(Layout layout, String url, boolean enabled, int refreshSeconds, float volume,
                Map<String, Object> params, String data) {
            // The type picks the descriptor; for {"type":"audio","volume":0.5} this gives an audio
            // descriptor at volume 0.5. The url, enabled, refresh and params settings are used
            // only by the kinds that take them.
            String type = layout.getType();
            EmptyPlayer player;
            if ("website".equals(type)) {
                player = new WebPagePlayerDescriptor(url, enabled, refreshSeconds);
            } else if ("youtube".equals(type)) {
                player = new YouTubePlayerDescriptor(enabled, url);
            } else if ("videostream".equals(type)) {
                player = new VideoStreamPlayerDescriptor("", "", url, enabled);
            } else if ("jsonservice".equals(type)) {
                player = new JsonServicePlayerDescriptor(url, params);
            } else if ("audio".equals(type)) {
                player = new AudioPlayerDescriptor(volume);
            } else if (type == null) {
                return null;
            } else {
                player = new EmptyPlayer();
            }
            // A missing modified value is stored as an empty string, so the descriptor's modified
            // field is never null.
            player.modified = layout.getModified() != null ? layout.getModified() : "";
            player.templateData = data;
            return player;
        }
    }
}
