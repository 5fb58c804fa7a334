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
        this.downloaded = !hasFile();
    }

    /** Reads what is on disk; the player is made when first asked for, once the layouts are known. */
    public void load() {
        checkFile();
    }

    /** Takes the descriptor's new version of the media; a changed media gets a new player and its file again. */
    public void update(Media changed) {
        Media old = media;
        media = changed;
        if (!equalsNullable(old.getModifiedString(), changed.getModifiedString())
                || !equalsNullable(old.getTemplateId(), changed.getTemplateId()) || old.getType() != changed.getType()) {
            content = null;
            if (hasFile()) {
                downloaded = false;
                notified = false;
                new File(getFilePath()).delete();
            }
        }
    }

    /** Checks the file; a missing or partial one is queued for download. */
    public void verify() {
        if (checkFile() || downloading) {
            return;
        }
        downloading = true;
        try {
            ContentDownloader.getInstance().downloadMedia(this);
        } catch (RuntimeException e) {
            onDownloadFailed();
            throw e;
        }
    }

    private boolean checkFile() {
        if (!hasFile()) {
            downloaded = true;
            return true;
        }
        File file = new File(getFilePath());
        boolean whole = file.isFile() && file.length() == media.getSize();
        if (downloaded && !whole) {
            notified = false;
        }
        downloaded = whole;
        return whole;
    }

    public void onDownloaded() {
        notified = false;
        failed = !checkFile();
        downloading = false;
        if (failed) {
            Log.warn(LOG, "Media #%d: downloaded file is not whole", getId());
        }
    }

    public void onDownloadFailed() {
        downloading = false;
        failed = true;
    }

    /** Media that are played from a file of their own: those with a size. */
    private boolean hasFile() {
        return media.getSize() > 0;
    }

    /** Ready to play: its file is whole, its layout (if any) is there and its player is ready. */
    public boolean isReady() {
        if (!downloaded) {
            return false;
        }
        Integer layoutId = media.getTemplateId();
        LayoutContent layout = layoutId != null ? ContentRegistry.INSTANCE.getLayout(layoutId) : null;
        if (layout != null && !layout.isDownloaded()) {
            return false;
        }
        PlayerBase player = getContent();
        return player != null && player.isReady();
    }

    public boolean isDownloaded() {
        return downloaded;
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

    public synchronized PlayerBase getContent() {
        if (content == null) {
            content = EmptyPlayer.playerFor(this);
        }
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
