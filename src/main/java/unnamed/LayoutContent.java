package unnamed;

import java.io.File;

/**
 * A {@link Layout} at run time: its folder (one per layout id under the template path) and whether it is there.
 * A layout with a size comes as a zip; one without (a url player's settings) has nothing to fetch.
 */
public class LayoutContent {
    private volatile Layout layout;
    private volatile boolean downloaded;
    private volatile boolean notified;

    public LayoutContent(Layout layout) {
        this.layout = layout;
    }

    public static String folderOf(int layoutId) {
        return Globals.getTemplatePath() + "/" + layoutId;
    }

    /** Reads what is on disk. */
    public void load() {
        String[] files = new File(getFolderPath()).list();
        downloaded = layout.getSize() <= 0 || files != null && files.length > 0;
    }

    /** Takes the descriptor's new version; a changed layout is fetched again. */
    public void update(Layout changed) {
        Layout old = layout;
        layout = changed;
        if (old.getModified() == null ? changed.getModified() != null : !old.getModified().equals(changed.getModified())) {
            downloaded = changed.getSize() <= 0;
            notified = false;
        }
    }

    public Layout getLayout() {
        return layout;
    }

    public int getId() {
        return layout.getId();
    }

    public String getFolderPath() {
        return folderOf(getId());
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
        if (downloaded) {
            notified = false;
        }
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    @Override
    public String toString() {
        return "Layout #" + getId();
    }
}
