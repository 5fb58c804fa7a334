/*
 * Holds the service url and a parameter map for JSON service media, and creates the
 * JsonServicePlayer for one media with them.
 */
package tv.oblalix.player.jsonservice;

import java.util.Collections;
import java.util.Map;

import unnamed.EmptyPlayer;
import unnamed.JsonServicePlayer;
import unnamed.MediaContent;

/** Settings of a JSON service player: the service url and the request headers it sends. */
public final class JsonServicePlayerDescriptor extends EmptyPlayer {
    public String url;
    public Map<String, Object> params;

    public JsonServicePlayerDescriptor(String url, Map<String, Object> params) {
        this.url = url;
        // A null map becomes the shared empty map, so getParams never gives null unless the public
        // field is set later. That map is unmodifiable, so putting into it throws
        // UnsupportedOperationException.
        this.params = params != null ? params : Collections.emptyMap();
    }

    @Override
    public JsonServicePlayer createPlayer(MediaContent media) {
        return new JsonServicePlayer(this, media);
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
