package unnamed;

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

    public String getModified() {
        return modified;
    }

    public String getTemplateData() {
        return templateData;
    }
}
