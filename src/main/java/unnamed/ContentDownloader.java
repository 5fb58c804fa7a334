/*
 * Turns media, layout and other download items into jobs for a two-thread pool, and tracks each
 * waiting or running item in a map keyed by its path, so an unforced second request for the same
 * path is dropped. init() has to run first: it sets the context used to build URLs and starts the
 * pool, and without a pool submit() fails the item at once. Each worker fetches through
 * FileDownloader, removes its item from the map, then reports through the item's file callback or
 * its download callback. shutdown() cancels every item and stops the pool; a later init() starts a
 * new one.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/**
 * Fetches media files, layout zips and service contents with {@link FileDownloader}, one item per file, on two
 * worker threads; an item whose path is already waiting is not queued twice.
 */
public class ContentDownloader {
    public static final Logger LOG = LoggerFactory.getLogger(ContentDownloader.class);
    private static final ContentDownloader INSTANCE = new ContentDownloader();

    /** Gets the downloaded file. */
    public interface FileCallback {
        void onFile(File file) throws Exception;
    }

    public interface DownloadCallback {
        void onCanceled();

        void onFailure(Exception e);
    }

    /**
     * Removal always passes the item as well as the path, so a finishing item never drops a newer
     * item that replaced it under the same path.
     */
    private final Map<String, DownloadItem> pending = new ConcurrentHashMap<>();
    private Context context;
    private ExecutorService executor;

    public static ContentDownloader getInstance() {
        return INSTANCE;
    }

    public synchronized void init(OblaLixActivity activity) {
        context = activity.getApplicationContext();
        DownloadState.setInstance(activity.getDownloadState());
        // A live pool is kept across repeated init calls; one that shutdown() stopped or nulled is
        // replaced by a fresh pool of two threads.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /** Queues the media's file; when it is whole the media is marked downloaded and reported. */
    public void downloadMedia(MediaContent content) {
        DownloadItem item = new DownloadItem(DownloadItem.Type.MEDIA,
                UrlBuilder.buildSimpleUrl(context, "media/" + content.getId()), content.getFilePath());
        // With overwrite set, submit fetches again even when the file is already on disk, so a
        // changed media replaces the old copy.
        item.setOverwrite(true);
        item.setOwner(content);
        // Runs on the worker thread after the fetch; if onDownloaded or the report throws, deliver
        // turns it into onFailure, which marks the media failed.
        item.setFileCallback(file -> {
            content.onDownloaded();
            ServerApi.getInstance().reportMedia(context, content);
        });
        item.setDownloadCallback(new DownloadCallback() {
            @Override
            public void onCanceled() {
                content.onDownloadFailed();
            }

            @Override
            public void onFailure(Exception e) {
                content.onDownloadFailed();
            }
        });
        submit(item);
    }

    /** Queues the layout's zip; it is unpacked into the layout's folder, marked downloaded and reported. */
    public void downloadLayout(Layout layout, OblaLixActivity activity) {
        LayoutContent content = ContentRegistry.INSTANCE.getLayout(layout.getId());
        String folder = LayoutContent.folderOf(layout.getId());
        DownloadItem item = new DownloadItem(DownloadItem.Type.LAYOUT,
                UrlBuilder.buildSimpleUrl(context, "templates/" + layout.getId()), folder + ".zip");
        item.setOverwrite(true);
        item.setOwner(layout);
        item.setFileCallback(file -> {
            try {
                // The old folder is cleared first so files left out of the new zip do not stay
                // behind; the zip is deleted in finally even when extraction throws, and that
                // exception reaches deliver as a failure.
                FileUtils.deleteRecursively(new File(folder));
                new ZipExtractor().extract(file.getAbsolutePath(), folder);
            } finally {
                file.delete();
            }
            // The registry entry was looked up before queueing; without one the zip is still
            // unpacked but nothing is marked or reported.
            if (content != null) {
                content.setDownloaded(true);
                ServerApi.getInstance().reportLayout(activity, content);
            }
        });
        submit(item);
    }

    /** Fetches the item as soon as a worker is free. */
    public void download(DownloadItem item, String network) {
        Log.debug(LOG, "Download over %s: %s", network, item);
        submit(item);
    }

    /** Queues the item behind the waiting ones (callers pass priority 0 and delay 0). */
    public void queue(DownloadItem item, int priority, int delay) {
        submit(item);
    }

    public int getPendingCount() {
        return pending.size();
    }

    public String getPendingSummary() {
        List<String> names = new ArrayList<>();
        for (DownloadItem item : pending.values()) {
            names.add(item.getType() + " " + item.getPath());
        }
        return names + " " + DownloadState.getInstance();
    }

    /** Memory runs low: the items still waiting are dropped (the next content check queues the media again). */
    public void onTrimMemory() {
        // Started items keep going; a cancelled waiting item stays in the map until a worker
        // reaches it, sees the flag and reports onCanceled.
        for (DownloadItem item : pending.values()) {
            if (!item.isStarted()) {
                item.cancel();
            }
        }
    }

    public synchronized void shutdown() {
        // Items are cancelled before the pool stops so running fetches, which poll isCancelled,
        // can end; the null executor makes later submits fail until init runs again.
        for (DownloadItem item : pending.values()) {
            item.cancel();
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Queues the item; one that cannot be queued (the downloader is not running) fails at once. */
    public synchronized void submit(DownloadItem item) {
        // A file already on disk is handed over at once on the caller's thread, without the pool
        // or the pending map.
        if (!item.isOverwrite() && item.getFile().exists()) {
            deliver(item, item.getFile());
            return;
        }
        // An unforced item for a path that is already waiting or running is dropped silently, and
        // none of its callbacks run.
        if (!item.isForced() && pending.containsKey(item.getPath())) {
            Log.debug(LOG, "Already queued: %s", item);
            return;
        }
        try {
            // A missing pool is treated like a rejected job, so both take the same cleanup and
            // failure path.
            if (executor == null) {
                throw new RejectedExecutionException("downloader not running");
            }
            // Registered before execute: a worker that finished at once could otherwise remove the
            // entry before it was added, leaving it stuck.
            pending.put(item.getPath(), item);
            executor.execute(() -> run(item));
        } catch (RejectedExecutionException e) {
            pending.remove(item.getPath(), item);
            Log.warn(LOG, "Dropped %s: %s", item, e.getMessage());
            notifyFailure(item, e);
        }
    }

    /** Fetches the item on this thread; it leaves the pending ones before its callbacks run. */
    public void run(DownloadItem item) {
        // A one-element array lets the listener store either the File or an Exception, which the
        // code after the fetch tells apart with instanceof.
        Object[] outcome = {null};
        item.setStarted();
        // An item cancelled while waiting, or past its timeout when a worker reaches it, is not
        // fetched but still leaves the map and reports onCanceled.
        boolean skipped = item.isCancelled() || item.isTimedOut(System.currentTimeMillis());
        try {
            if (!skipped) {
                FileDownloader.download(context, item.getUrl(), item.getPath(), item.toString(), item::isCancelled,
                        new FileDownloader.DownloadListenerAdapter() {
                            @Override
                            public void onFileReady(File file) {
                                // A null file is stored as an error, so it ends in onFailure
                                // rather than a delivery.
                                outcome[0] = file != null ? file : new Exception("Downloaded file is missing");
                            }

                            @Override
                            public void onError(Exception e) {
                                // An error never replaces an earlier file or error, while a ready
                                // file does replace an earlier error.
                                if (outcome[0] == null) {
                                    outcome[0] = e;
                                }
                            }
                        }, item.getHeaders());
            }
        } finally {
            // The entry is cleared before any callback runs, so a callback can queue the same path
            // again.
            pending.remove(item.getPath(), item);
        }
        // A cancel that arrives during the fetch wins over a finished file.
        if (skipped || item.isCancelled()) {
            notifyCanceled(item);
        } else if (outcome[0] instanceof File) {
            deliver(item, (File) outcome[0]);
        } else {
            // If the listener recorded nothing, the fetch is reported as a connection failure.
            Exception e = outcome[0] != null ? (Exception) outcome[0] : new Exception("No connection");
            Log.warn(LOG, "Download failed: %s: %s", item, e.getMessage());
            notifyFailure(item, e);
        }
    }

    private void deliver(DownloadItem item, File file) {
        try {
            // A failure inside the file callback is passed on as a download failure, so owners
            // such as a media get their failure handling.
            if (item.getFileCallback() != null) {
                item.getFileCallback().onFile(file);
            }
        } catch (Exception e) {
            Log.errorWithCauseFormatted(LOG, "Error handling the download %s", e, item);
            notifyFailure(item, e);
        }
    }

    private void notifyCanceled(DownloadItem item) {
        if (item.getDownloadCallback() != null) {
            item.getDownloadCallback().onCanceled();
        }
    }

    private void notifyFailure(DownloadItem item, Exception e) {
        if (item.getDownloadCallback() != null) {
            item.getDownloadCallback().onFailure(e);
        }
    }
}
