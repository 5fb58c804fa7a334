package unnamed;

import tv.oblalix.player.audio.AudioPlayerDescriptor;
import tv.oblalix.player.videostream.VideoStreamPlayerDescriptor;
import tv.oblalix.player.website.WebPagePlayerDescriptor;

/**
 * Settings of a player (a layout's player descriptor). createPlayer gives the player of one media;
 * the base itself gives the empty placeholder player.
 */
public class EmptyPlayer {
    public String modified;
    public String templateData;

    public EmptyPlayer() {
        this("", "");
    }

    public EmptyPlayer(String modified, String templateData) {
        this.modified = modified;
        this.templateData = templateData;
    }

    public PlayerBase createPlayer(MediaContent media) {
        return new PlayerBase(this, media);
    }

    /**
     * The player of a media: its layout's player when the layout names one, else by its type (a
     * layout without a player shows the layout's own page; a message gets the empty player).
     */
    public static PlayerBase playerFor(MediaContent content) {
        Media media = content.getMedia();
        Integer layoutId = media.getTemplateId();
        LayoutContent layout = layoutId != null ? ContentRegistry.INSTANCE.getLayout(layoutId) : null;
        EmptyPlayer descriptor = layout != null ? layout.getLayout().getPlayer() : null;
        if (descriptor != null && descriptor.getClass() != EmptyPlayer.class) {
            return descriptor.createPlayer(content);
        }
        MediaType type = media.getType() != null ? media.getType() : MediaType.MESSAGE;
        switch (type) {
            case IMAGE:
                return new ImageContent(content, "file://" + content.getFilePath());
            case VIDEO:
            case VIDEO_STREAM:
                return new VideoStreamPlayer(new VideoStreamPlayerDescriptor(), content);
            case AUDIO:
                return new AudioPlayerDescriptor().createPlayer(content);
            case TEMPLATE:
                if (layoutId != null) {
                    return new WebPagePlayer(new WebPagePlayerDescriptor(
                            "file://" + LayoutContent.folderOf(layoutId) + "/index.html", true, 0), content);
                }
                return new PlayerBase(new EmptyPlayer(), content);
            default:
                return new PlayerBase(descriptor != null ? descriptor : new EmptyPlayer(), content);
        }
    }

    public String getModified() {
        return modified;
    }
}
