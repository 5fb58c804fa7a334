/*
 * Wraps each job in an Entry, which is the TimerTask actually given to one daemon Timer named
 * after the scheduler, so a job's exception is caught there instead of ending the Timer thread and
 * with it every other job. start creates that timer once and schedules all entries stored so far;
 * stop cancels entries and timer and marks the scheduler finished for good.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named repeating timers. Tasks added before {@link #start(long)} first run one period after the start delay;
 * tasks added later first run one period after being added. A failing run is logged and the task keeps running.
 */
public class TaskScheduler {
    public static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);

    private final String name;
    private final List<Entry> entries = new ArrayList<>();
    private Timer timer;
    private boolean stopped;

    public TaskScheduler(String name) {
        this.name = name;
    }

    public void schedule(TimerTask task, long period, String taskName) {
        scheduleRepeating(task, period, taskName, false);
    }

    /** With {@code fixedRate} the runs keep to the period's grid (Timer.scheduleAtFixedRate), else to a fixed delay. */
    public synchronized void scheduleRepeating(TimerTask task, long period, String taskName, boolean fixedRate) {
        Entry entry = new Entry(task, period, taskName, fixedRate);
        entries.add(entry);
        // After start the entry is scheduled at once with no start delay; after stop timer is
        // null, so new entries are only stored and never run.
        if (timer != null) {
            entry.start(timer, 0L);
        }
    }

    public synchronized void start(long delay) {
        if (timer != null || stopped) {
            return;
        }
        // A daemon thread, so a running scheduler never keeps the process alive.
        timer = new Timer(name, true);
        for (Entry entry : entries) {
            entry.start(timer, delay);
        }
        Log.debug(LOG, "%s started with %d tasks", name, entries.size());
    }

    public synchronized void stop() {
        stopped = true;
        for (Entry entry : entries) {
            // Entries are cancelled too, and the stopped flag keeps start from ever scheduling
            // them again, which Timer would refuse for a cancelled TimerTask.
            entry.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public String getName() {
        return name;
    }

    private final class Entry extends TimerTask {
        final TimerTask task;
        final long period;
        final String taskName;
        final boolean fixedRate;

        Entry(TimerTask task, long period, String taskName, boolean fixedRate) {
            this.task = task;
            this.period = period;
            this.taskName = taskName;
            this.fixedRate = fixedRate;
        }

        void start(Timer target, long delay) {
            if (fixedRate) {
                // The first run comes one period after the delay: e.g. start(5000) with a 60000 ms
                // period first runs at 65000 ms.
                target.scheduleAtFixedRate(this, delay + period, period);
            } else {
                target.schedule(this, delay + period, period);
            }
        }

        @Override
        public void run() {
            try {
                Log.trace(LOG, "%s running %s", name, taskName);
                task.run();
            } catch (Throwable e) {
                Log.errorWithCauseFormatted(LOG, "%s: error in task %s", e, name, taskName);
            }
        }
    }
}
