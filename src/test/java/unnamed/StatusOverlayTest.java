package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;
import tv.oblalix.OblaLixActivity;
import tv.oblalix.R;
import tv.oblalix.errors.ErrorReporter;
import tv.oblalix.errors.ErrorSenderWorker;

/** The black status overlay and its error reports (J12). */
@RunWith(RobolectricTestRunner.class)
public class StatusOverlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OblaLixActivity activity;
    private StubServer server;
    private File received;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        Context context = activity.getApplicationContext();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        File data = folder.newFolder("server");
        server = StubServer.start(data, 0);
        Globals.getPreferences(context).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .commit();
        received = new File(data, "received/" + Globals.getTerminalId(context));
        activity.setContentView(R.layout.activity_main);
        activity.running = true;
        activity.setTerminal(new Descriptor());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int sentReports() {
        String[] names = received.list((dir, name) -> name.startsWith("errors-"));
        return names != null ? names.length : 0;
    }

    private List<String> overlayTexts() {
        ViewGroup overlay = activity.statusMonitor.overlay.overlayLayout;
        String[] texts = new String[overlay.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) overlay.getChildAt(i)).getText().toString();
        }
        return Arrays.asList(texts);
    }

    @Test
    public void overlayShowsTheStateReportsItOnceAndGoesWhenARegionPlays() throws Exception {
        activity.statusMonitor.updateStatus(1, "idle", null, false, 39_000L);
        idle(5_000L);
        assertFalse("not before the grace time", activity.statusMonitor.isOverlayShown());

        activity.statusMonitor.overlay.blackSince -= OverlayStates.StateCalculator.BLACK_GRACE_MS;
        idle(5_000L);
        assertTrue(activity.statusMonitor.isOverlayShown());
        assertTrue(overlayTexts().contains(activity.getString(R.string.black_screen_not_ready_title)));

        WorkManager workManager = WorkManager.getInstance(activity);
        WorkInfo send = workManager.getWorkInfosForUniqueWork("ErrorSenderNow").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(send.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(send.getId()).get().getState());
        assertEquals(1, sentReports());
        assertTrue(ErrorReporter.pending().isEmpty());

        idle(15_000L);
        assertTrue(ErrorReporter.pending().isEmpty());

        activity.statusMonitor.updateStatus(1, "playing", null, false, 39_000L);
        idle(5_000L);
        assertFalse(activity.statusMonitor.isOverlayShown());
    }

    @Test
    public void stateFollowsItsOrder() {
        long now = 1_000_000L;
        long black = now - OverlayStates.StateCalculator.BLACK_GRACE_MS;
        OverlayStates.RegionStatus idle = new OverlayStates.RegionStatus("idle", null);
        OverlayStates.RegionStatus error = new OverlayStates.RegionStatus("error", "bad file");
        OverlayStates.RegionStatus loading = new OverlayStates.RegionStatus("loading", null);
        OverlayStates.RegionStatus playing = new OverlayStates.RegionStatus("playing", null);
        OverlayStates.StateCalculator crash = new OverlayStates.StateCalculator("IllegalStateException: boom", black);
        OverlayStates.StateCalculator oldCrash = new OverlayStates.StateCalculator("old",
                black - OverlayStates.StateCalculator.CRASH_WINDOW_MS - 1);

        assertNull(OverlayStates.StateCalculator.compute(now, true, true, Arrays.asList(idle, playing), black, crash));
        assertNull("grace", OverlayStates.StateCalculator.compute(now, true, true, Arrays.asList(idle), black + 1, null));
        assertNull("disabled", OverlayStates.StateCalculator.compute(now, false, true, Arrays.asList(idle), black, null));
        assertNull("no region", OverlayStates.StateCalculator.compute(now, true, true, Collections.emptyList(), black, null));
        List<OverlayStates.RegionStatus> all = Arrays.asList(idle, loading, error);
        assertEquals("crash", OverlayStates.StateCalculator.compute(now, true, false, all, black, crash).getStatusKey());
        assertEquals("not-ready", OverlayStates.StateCalculator.compute(now, true, false, all, black, oldCrash).getStatusKey());
        OverlayStates.OverlayStatus failing = OverlayStates.StateCalculator.compute(now, true, true, all, black, null);
        assertEquals("failing", failing.getStatusKey());
        assertEquals("bad file", failing.getMessage());
        assertEquals("loading", OverlayStates.StateCalculator.compute(now, true, true,
                Arrays.asList(idle, loading), black, null).getStatusKey());
        assertEquals("idle", OverlayStates.StateCalculator.compute(now, true, true,
                Arrays.asList(idle), black, null).getStatusKey());
    }

    @Test
    public void unsentReportStaysForTheNextTry() throws Exception {
        ErrorReporter.report(activity, "error", "Black screen: idle", "details");
        server.stop();
        ListenableWorker.Result result = TestWorkerBuilder.from(activity, ErrorSenderWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.retry(), result);
        assertEquals(1, ErrorReporter.pending().size());
        assertNotNull(ErrorReporter.pending().get(0));
    }
}
