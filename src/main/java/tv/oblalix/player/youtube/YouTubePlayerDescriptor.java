package tv.oblalix.player.youtube;

import kotlin.jvm.internal.Intrinsics;
import unnamed.EmptyPlayer;
import unnamed.MediaContent;
import unnamed.YouTubePlayer;

/**
 * Settings for a YouTube player. enabled has a setter but no getter, only the public field.
 */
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

    public final void setEnabled(boolean z) {
        this.enabled = z;
    }

    public final void setUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.url = str;
    }

    public YouTubePlayerDescriptor(boolean enabled, String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.enabled = enabled;
        this.url = url;
    }

    /**
     * Defaults to disabled with an empty url, never null.
     */
    public YouTubePlayerDescriptor() {
        this(false, "");
    }
}
