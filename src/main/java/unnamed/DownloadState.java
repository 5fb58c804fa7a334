package unnamed;

/**
 * What the downloads are doing: how many run now and the bytes and time of the finished ones (shown in the
 * pending-download summary). The activity's instance becomes the one {@link FileDownloader} reports to when
 * {@link ContentDownloader#init} runs.
 */
public class DownloadState {
    private static volatile DownloadState instance = new DownloadState();

    private int active;
    private long totalBytes;
    private long totalMillis;

    public static DownloadState getInstance() {
        return instance;
    }

    static void setInstance(DownloadState state) {
        instance = state;
    }

    public synchronized void onDownloadStarted() {
        active++;
    }

    public synchronized void onDownloadFinished() {
        active = Math.max(0, active - 1);
    }

    public synchronized void addSample(long bytes, long millis) {
        totalBytes += bytes;
        totalMillis += millis;
    }

    @Override
    public synchronized String toString() {
        return "active: " + active + ", " + (totalMillis > 0 ? totalBytes * 1000 / totalMillis : 0) + " B/s";
    }
}
