/*
 * Wraps a named job so that any Throwable from execute() is logged with the task's name instead of
 * leaving run(). The creation time, taken when the object is built, lets a caller drop a task that
 * waited longer than MAX_WAIT.
 */
package unnamed;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A named unit of background work run by {@link TaskExecutor}; it expires when it waited a day unstarted. */
public abstract class BackgroundTask implements Runnable {
    public static final Logger LOG = LoggerFactory.getLogger(BackgroundTask.class);
    public static final long MAX_WAIT = 86400000L;

    private final String name;
    private final long createdAt = System.currentTimeMillis();

    public BackgroundTask(String name) {
        this.name = name;
    }

    public abstract void execute() throws Exception;

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            Log.errorWithCauseFormatted(LOG, "Error running task %s", e, name);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Strictly greater: a task exactly 86,400,000 ms (24 h) old is not yet expired.
     */
    public boolean isExpired(Date now) {
        return now.getTime() - createdAt > MAX_WAIT;
    }

    @Override
    public String toString() {
        return name;
    }
}
