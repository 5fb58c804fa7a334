/*
 * Stores a web page player's URL, enabled flag and refresh interval in seconds, and builds a
 * WebPagePlayer around this descriptor and a MediaContent. Unlike the video stream descriptor, its
 * constructor passes nothing up to EmptyPlayer, so EmptyPlayer's no-argument constructor runs.
 */
package tv.oblalix.player.website;

import kotlin.jvm.internal.Intrinsics;
import unnamed.EmptyPlayer;
import unnamed.MediaContent;
import unnamed.WebPagePlayer;

public final class WebPagePlayerDescriptor extends EmptyPlayer {
    public boolean enabled;
    /**
     * Neither the setter nor the constructor checks the range, so zero or negative intervals are
     * stored as given.
     */
    public int refreshSeconds;
    public String url;

    @Override
    public WebPagePlayer createPlayer(MediaContent media) {
        Intrinsics.checkNotNullParameter(media, "media");
        // The player receives this descriptor itself rather than copies of its three values.
        return new WebPagePlayer(this, media);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getRefreshSeconds() {
        return this.refreshSeconds;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setRefreshSeconds(int refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }

    public WebPagePlayerDescriptor(String url, boolean enabled, int refreshSeconds) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
        this.enabled = enabled;
        this.refreshSeconds = refreshSeconds;
    }

    public WebPagePlayerDescriptor() {
        // Defaults to a 60-second refresh, disabled, with an empty URL.
        this("", false, 60);
    }
}
