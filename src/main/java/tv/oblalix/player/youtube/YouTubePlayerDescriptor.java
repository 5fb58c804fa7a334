/*
 * Keeps a YouTube player's URL and enabled flag and creates a YouTubePlayer bound to this
 * descriptor and a MediaContent. The class has a setter for enabled but no getter, so the flag is
 * read through the public field.
 */
package tv.oblalix.player.youtube;

import kotlin.jvm.internal.Intrinsics;
import unnamed.EmptyPlayer;
import unnamed.MediaContent;
import unnamed.YouTubePlayer;

public final class YouTubePlayerDescriptor extends EmptyPlayer {
    public boolean enabled;
    public String url;

    @Override
    public YouTubePlayer createPlayer(MediaContent media) {
        Intrinsics.checkNotNullParameter(media, "media");
        return new YouTubePlayer(this, media);
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }

    /**
     * Argument order is enabled then url, the reverse of the other descriptors' constructors.
     */
    public YouTubePlayerDescriptor(boolean enabled, String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.enabled = enabled;
        this.url = url;
    }

    public YouTubePlayerDescriptor() {
        this(false, "");
    }
}
