package unnamed;

/**
 * Rules for uploading compressed logs: when a zip is due, and which server answers let it go.
 */
public final class LogPolicy {
    public static final LogPolicy INSTANCE = new LogPolicy();

    /** A zip younger than this may still be written by the logger's compressor. */
    public static final long MIN_AGE_MS = 60_000L;

    private LogPolicy() {
    }

    public boolean isDue(long lastModified, long now) {
        return now - lastModified >= MIN_AGE_MS;
    }

    /**
     * True when the file is done with: the server took it (200) or refused it for good (a 4xx whose
     * body says "rejected"). Any other outcome keeps it for a retry.
     */
    public boolean isRejected(int code, String body) {
        return code == 200 || (code >= 400 && code < 500 && body != null && body.contains("rejected"));
    }
}
