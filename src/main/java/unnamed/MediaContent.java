package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/**
 * A {@link Media} at run time: its folder (one per media id under the media path), whether its file is there and
 * whole, whether the server was told, and its player ({@link #getContent()}).
 */
public class MediaContent {
    public static final Logger LOG = LoggerFactory.getLogger(MediaContent.class);

    private final OblaLixActivity activity;
    private volatile Media media;
    private volatile PlayerBase content;
    private volatile boolean downloaded;
    private volatile boolean downloading;
    private volatile boolean failed;
    private volatile boolean notified;

    public MediaContent(Media media, OblaLixActivity activity) {
        this.media = media;
        this.activity = activity;
    }

    /** Reads what is on disk and makes the player. */
    public void load() {
        checkFile();
        if (content == null) {
            content = createContent();
        }
    }

    /** Takes the descriptor's new version of the media; a changed file is fetched again. */
    public void update(Media changed) {
        Media old = media;
        media = changed;
        if (hasFile() && !equalsNullable(old.getModifiedString(), changed.getModifiedString())) {
            downloaded = false;
            notified = false;
            new File(getFilePath()).delete();
        }
        content = createContent();
    }

    /** Checks the file; a missing or partial one is queued for download. */
    public void verify() {
        if (checkFile() || downloading) {
            return;
        }
        downloading = true;
        ContentDownloader.getInstance().downloadMedia(this);
    }

    private boolean checkFile() {
        if (!hasFile()) {
            downloaded = true;
            return true;
        }
        File file = new File(getFilePath());
        boolean whole = file.isFile() && (media.getSize() <= 0 || file.length() == media.getSize());
        if (downloaded && !whole) {
            notified = false;
        }
        downloaded = whole;
        return whole;
    }

    public void onDownloaded() {
        downloading = false;
        failed = false;
        notified = false;
        if (!checkFile()) {
            Log.warn(LOG, "Media #%d: downloaded file is not whole", getId());
        }
    }

    public void onDownloadFailed() {
        downloading = false;
        failed = true;
    }

    /** Media that are played from a file of their own: those with a size. */
    public boolean hasFile() {
        return media.getSize() > 0;
    }

    public PlayerBase createContent() {
        return null;
    }

    public boolean isReady() {
        PlayerBase player = content;
        return downloaded && player != null && player.isReady();
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public PlayerBase getContent() {
        return content;
    }

    public void setContent(PlayerBase content) {
        this.content = content;
    }

    public Media getMedia() {
        return media;
    }

    public OblaLixActivity getActivity() {
        return activity;
    }

    public int getId() {
        return media.getId();
    }

    public String getName() {
        return media.getName();
    }

    public String getTitle() {
        return media.getName();
    }

    public MediaType getType() {
        return media.getType();
    }

    public String getVersion() {
        return media.getModifiedString();
    }

    public long getDuration() {
        return media.getDuration();
    }

    /** The media's folder, ending with a slash. */
    public String getFolderPath() {
        return Globals.getMediaPath() + "/" + getId() + "/";
    }

    public String getFilePath() {
        String name = media.getName() == null ? "" : media.getName().replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        return getFolderPath() + (name.isEmpty() ? "media" : name);
    }

    /** Values a service url may name. */
    public Map<String, String> getVariables() {
        Map<String, String> variables = new HashMap<>();
        variables.put("mediaId", String.valueOf(getId()));
        if (activity != null) {
            variables.put("terminalId", Globals.getTerminalId(activity));
        }
        return variables;
    }

    private static boolean equalsNullable(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "Media #" + getId() + " (" + getName() + ")";
    }
}
