/*
 * Holds a video stream player's URL and enabled flag, along with the modified and template data
 * passed up to EmptyPlayer. For a given MediaContent it creates a VideoStreamPlayer that receives
 * this descriptor itself.
 */
package tv.oblalix.player.videostream;

import kotlin.jvm.internal.Intrinsics;
import unnamed.EmptyPlayer;
import unnamed.MediaContent;
import unnamed.VideoStreamPlayer;

public final class VideoStreamPlayerDescriptor extends EmptyPlayer {
    public boolean enabled;
    public String url;

    @Override
    public VideoStreamPlayer createPlayer(MediaContent media) {
        Intrinsics.checkNotNullParameter(media, "media");
        return new VideoStreamPlayer(this, media);
    }

    public final boolean isEnabled() {
        return this.enabled;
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

    public VideoStreamPlayerDescriptor(String modified, String templateData, String url, boolean enabled) {
        // super runs before the null checks, so a null modified or templateData reaches
        // EmptyPlayer's constructor first and only then throws here.
        super(modified, templateData);
        Intrinsics.checkNotNullParameter(modified, "modified");
        Intrinsics.checkNotNullParameter(templateData, "templateData");
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
        this.enabled = enabled;
    }

    public VideoStreamPlayerDescriptor() {
        // A descriptor built this way is disabled, with an empty URL and empty modified and
        // template data.
        this("", "", "", false);
    }
}
