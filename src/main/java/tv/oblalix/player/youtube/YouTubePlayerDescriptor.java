package tv.oblalix.player.youtube;

import unnamed.Checks;
import unnamed.EmptyPlayer;
import unnamed.Media;
import unnamed.YouTubePlayer;

/**
 * Settings for a YouTube player. enabled has a setter but no getter, only the public field.
 */
public final class YouTubePlayerDescriptor extends EmptyPlayer {
    public boolean enabled;
    public String url;

    @Override
    public YouTubePlayer createPlayer(Media media) {
        Checks.checkNotNullParameter(media, "media");
        return new YouTubePlayer(this, media);
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setEnabled(boolean z) {
        this.enabled = z;
    }

    public final void setUrl(String str) {
        Checks.checkNotNullParameter(str, "<set-?>");
        this.url = str;
    }

    public YouTubePlayerDescriptor(boolean enabled, String url) {
        Checks.checkNotNullParameter(url, "url");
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
