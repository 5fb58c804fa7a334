/*
 * Holds one download request: the type, URL and path fixed at construction, optional settings
 * filled in by the setters, and two volatile flags that other threads can set and read. The wait
 * timeout counts from when the item was created.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** One file for {@link ContentDownloader} to fetch: from where, to where, and whom to tell. */
public class DownloadItem {

    public enum Type {
        MEDIA, LAYOUT, SERVICE_CONTENT
    }

    private final Type type;
    private final String url;
    private final String path;
    /**
     * Taken at construction, so isTimedOut measures the whole time since the item was made, not
     * since it was queued or started.
     */
    private final long createdAt = System.currentTimeMillis();
    private Map<String, String> headers;
    private boolean overwrite;
    private boolean forced;
    private long timeout;
    private Object owner;
    private ContentDownloader.FileCallback fileCallback;
    private ContentDownloader.DownloadCallback downloadCallback;
    /**
     * Volatile, so a flag set through cancel or setStarted on one thread is seen by isCancelled or
     * isStarted on another.
     */
    private volatile boolean cancelled;
    private volatile boolean started;

    public DownloadItem(Type type, String url, String path) {
        this.type = type;
        this.url = url;
        this.path = path;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    /** Sent as request headers. */
    public void setParams(Map<String, ?> params) {
        // A null map clears the headers, so getHeaders then returns null rather than an empty map.
        if (params == null) {
            headers = null;
            return;
        }
        // Each call builds a new map, replacing any earlier headers. Entries with a null key or
        // value are dropped, and values become text through String.valueOf, so an Integer 30 is
        // sent as "30".
        headers = new HashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                headers.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Without it an existing file at the path is taken as it is. */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    /** A forced item is fetched even while another item for the same path waits. */
    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    /** Milliseconds the item may wait for its turn; 0 waits for ever. */
    public void setTimeout(int timeout) {
        // A zero or negative value means no timeout, because isTimedOut only checks when timeout
        // is above 0.
        this.timeout = timeout;
    }

    public boolean isTimedOut(long now) {
        // The comparison is strict. With a timeout of 5000 and the item created at 1000, now =
        // 6000 is not timed out, while now = 6001 is.
        return timeout > 0 && now - createdAt > timeout;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    public void setFileCallback(ContentDownloader.FileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    public ContentDownloader.FileCallback getFileCallback() {
        return fileCallback;
    }

    public void setDownloadCallback(ContentDownloader.DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    public ContentDownloader.DownloadCallback getDownloadCallback() {
        return downloadCallback;
    }

    public void setStarted() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        // Gives the type, then the URL and the path separated by " > ".
        return type + " " + url + " > " + path;
    }
}
