/*
 * Checks which overlay state StateCalculator.compute picks from fixed times and region statuses.
 * It also checks that an error report whose send fails is kept for a later try. Every timing case
 * is built around one clock value, so each edge is exact to the millisecond.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import tv.oblalix.errors.ErrorReporter;
import tv.oblalix.errors.ErrorSenderWorker;

/** The rules of the black status overlay: the order of its states; a report not sent stays. */
@RunWith(RobolectricTestRunner.class)
public class StatusOverlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stateFollowsItsOrder() {
        long now = 1_000_000L;
        // The black screen starts exactly one grace period before now, and states appear from that
        // point. At black + 1 the grace period is one ms short, so compute gives null.
        long black = now - OverlayStates.StateCalculator.BLACK_GRACE_MS;
        OverlayStates.RegionStatus idle = new OverlayStates.RegionStatus("idle", null);
        OverlayStates.RegionStatus error = new OverlayStates.RegionStatus("error", "bad file");
        OverlayStates.RegionStatus loading = new OverlayStates.RegionStatus("loading", null);
        OverlayStates.RegionStatus playing = new OverlayStates.RegionStatus("playing", null);
        OverlayStates.StateCalculator crash = new OverlayStates.StateCalculator("IllegalStateException: boom", black);
        // This crash lies one ms beyond the crash window before the black start, so it is too old
        // and the case falls to not-ready.
        OverlayStates.StateCalculator oldCrash = new OverlayStates.StateCalculator("old",
                black - OverlayStates.StateCalculator.CRASH_WINDOW_MS - 1);

        // A playing region gives no state, even with a fresh crash.
        assertNull(OverlayStates.StateCalculator.compute(now, true, true, Arrays.asList(idle, playing), black, crash));
        assertNull("grace", OverlayStates.StateCalculator.compute(now, true, true, Arrays.asList(idle), black + 1, null));
        assertNull("disabled", OverlayStates.StateCalculator.compute(now, false, true, Arrays.asList(idle), black, null));
        assertNull("no region", OverlayStates.StateCalculator.compute(now, true, true, Collections.emptyList(), black, null));
        List<OverlayStates.RegionStatus> all = Arrays.asList(idle, loading, error);
        // With the third argument false, a crash inside the window gives crash and an older one
        // gives not-ready. With it true the regions decide: error over loading over idle.
        assertEquals("crash", OverlayStates.StateCalculator.compute(now, true, false, all, black, crash).getStatusKey());
        assertEquals("not-ready", OverlayStates.StateCalculator.compute(now, true, false, all, black, oldCrash).getStatusKey());
        OverlayStates.OverlayStatus failing = OverlayStates.StateCalculator.compute(now, true, true, all, black, null);
        assertEquals("failing", failing.getStatusKey());
        // The failing state takes its message from the erroring region.
        assertEquals("bad file", failing.getMessage());
        assertEquals("loading", OverlayStates.StateCalculator.compute(now, true, true,
                Arrays.asList(idle, loading), black, null).getStatusKey());
        assertEquals("idle", OverlayStates.StateCalculator.compute(now, true, true,
                Arrays.asList(idle), black, null).getStatusKey());
    }

    @Test
    public void unsentReportStaysForTheNextTry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(folder.newFolder("server"), 0);
        Globals.getPreferences(context).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .commit();
        // Stopping the stub right away leaves the address pointing at a closed port, so the send
        // cannot get through.
        server.stop();
        ErrorReporter.report(context, "error", "Black screen: idle", "details");
        // doWork is called directly. The expected result is retry, with the report still pending.
        ListenableWorker.Result result = TestWorkerBuilder.from(context, ErrorSenderWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.retry(), result);
        assertEquals(1, ErrorReporter.pending().size());
    }
}
