/*
 * Checks TaskScheduler and the shared TaskExecutor singleton with real threads and latches rather
 * than a fake clock, so each wait has a five-second limit. tearDown shuts the executor down after
 * every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity's timers (TaskScheduler) and background tasks (TaskExecutor). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    @After
    public void tearDown() {
        TaskExecutor.getInstance().shutdown();
    }

    @Test
    public void aFailingTimerTaskKeepsRunningUntilTheSchedulerStops() throws Exception {
        // A task that throws on every run must still be run again at its 20 ms period; the latch
        // proves three runs, and after stop the count must not move during 100 ms of sleep.
        TaskScheduler scheduler = new TaskScheduler("test");
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        scheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
                three.countDown();
                throw new IllegalStateException("boom");
            }
        }, 20L, "[failing]");

        scheduler.start(10L);

        assertTrue(three.await(5, TimeUnit.SECONDS));
        scheduler.stop();
        int stoppedAt = runs.get();
        Thread.sleep(100);
        assertEquals(stoppedAt, runs.get());
    }

    @Test
    public void expiredWaitingTasksArePurgedAndNewOnesStillRun() throws Exception {
        TaskExecutor executor = TaskExecutor.getInstance();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(3);
        // Three tasks block until release opens; busy reaching zero shows all three run at once,
        // and the stale task submitted next is expected to wait behind them.
        for (int i = 0; i < 3; i++) {
            executor.submit(new BackgroundTask("blocker") {
                @Override
                public void execute() throws Exception {
                    busy.countDown();
                    release.await();
                }
            });
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        AtomicInteger stale = new AtomicInteger();
        executor.submit(new BackgroundTask("stale") {
            @Override
            public void execute() {
                stale.incrementAndGet();
            }
        });

        // A time two MAX_WAIT past now makes the waiting stale task expired, so the purge drops
        // it; fresh is submitted after the purge and must still run once the blockers are
        // released.
        executor.purgeExpired(new Date(System.currentTimeMillis() + 2 * BackgroundTask.MAX_WAIT));
        CountDownLatch fresh = new CountDownLatch(1);
        executor.submit(new BackgroundTask("fresh") {
            @Override
            public void execute() {
                fresh.countDown();
            }
        });
        release.countDown();

        assertTrue(fresh.await(5, TimeUnit.SECONDS));
        // stale must never have run, not even after the blockers finished.
        assertFalse(stale.get() > 0);
    }
}
