/*
 * Holds one shared pool of three threads, created by init or the first submit and created again
 * after shutdown; purgeExpired lets callers discard queued tasks no longer worth running.
 */
package unnamed;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs {@link BackgroundTask}s on a small pool of threads. */
public class TaskExecutor {
    public static final Logger LOG = LoggerFactory.getLogger(TaskExecutor.class);
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private ThreadPoolExecutor executor;

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (executor == null || executor.isShutdown()) {
            // Core and maximum size are both three and the queue is unbounded, so the pool never
            // grows past three threads and extra tasks wait in order.
            executor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }
    }

    public synchronized void submit(BackgroundTask task) {
        init(null);
        Log.debug(LOG, "Task submitted: %s", task.getName());
        executor.execute(task);
    }

    /** Drops the waiting tasks that expired by {@code now}. */
    public synchronized void purgeExpired(Date now) {
        if (executor != null) {
            executor.getQueue().removeIf(task -> task instanceof BackgroundTask && ((BackgroundTask) task).isExpired(now));
        }
    }

    public synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones; a later submit builds a
            // fresh pool.
            executor.shutdownNow();
            executor = null;
        }
    }
}
