/*
 * Runs the full activity against a local stub server to check recovery, the black-screen status
 * overlay with its error reports, and ads, end to end. setUp points the saved server address at
 * the stub, makes WorkManager run jobs inline and binds the audio service; start then writes the
 * media files, saves the descriptor and launches the activity. Main-looper time moves only through
 * idle, while await also sleeps in real time for work on other threads. Recovery state is read
 * from the RecoveryPolicy preferences, and a restart is recognised by a scheduled launch alarm
 * together with a finishing activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;
import tv.oblalix.OblaLixActivity;
import tv.oblalix.R;
import tv.oblalix.errors.ErrorReporter;
import tv.oblalix.service.BackgroundAudioService;

/** Recovery, the status overlay and its error reports, ads, in the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryOverlayAdsJobsTest {
    /**
     * One full-screen region at 1920×1080 plays the playlist whose id replaces the PLAYLIST token
     * in start: playlist 1 holds image 31 and playlist 2 holds video 33. Ad 32 is due every 60000
     * ms for 5000 ms, and each media size of 4 matches the four bytes start writes.
     */
    private static final String DESCRIPTOR = "{\"descriptorVersion\": \"1.0.0\", \"id\": \"T-9\", \"pid\": 9,"
            + " \"active\": true, \"restartOnLowMemory\": true,"
            + " \"medias\": ["
            + "  {\"id\": 31, \"type\": \"IMAGE\", \"name\": \"pic.jpg\", \"size\": 4, \"duration\": 5000},"
            + "  {\"id\": 32, \"type\": \"IMAGE\", \"name\": \"ad.jpg\", \"size\": 4, \"duration\": 5000},"
            + "  {\"id\": 33, \"type\": \"VIDEO\", \"name\": \"clip.mp4\", \"size\": 4, \"duration\": 10000}],"
            + " \"playlists\": [{\"id\": 1, \"name\": \"Main\", \"items\": [{\"mediaId\": 31}]},"
            + "  {\"id\": 2, \"name\": \"Video\", \"items\": [{\"mediaId\": 33}]}],"
            + " \"channel\": {\"id\": 3, \"name\": \"One\", \"width\": 1920, \"height\": 1080, \"regions\": ["
            + "  {\"id\": 1, \"title\": \"Main\", \"playlistId\": PLAYLIST, \"x\": 0, \"y\": 0, \"z\": 0, \"w\": 1920, \"h\": 1080}]},"
            + " \"branding\": {\"ad\": {\"everyMs\": 60000, \"mediaId\": 32, \"durationMs\": 5000}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private File data;
    private ActivityController<OblaLixActivity> controller;
    private OblaLixActivity activity;

    @Before
    public void setUp() throws Exception {
        // The synchronous executor makes WorkManager jobs run on the calling thread, so downloads
        // and uploads finish without extra waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        data = folder.newFolder("server");
        // Port 0 lets the stub take any free port, which is then read back into the saved server
        // address.
        server = StubServer.start(data, 0);
        Globals.getPreferences(app).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .putBoolean("server.secure.20220917", true).commit();
        BackgroundAudioService audioService = Robolectric.setupService(BackgroundAudioService.class);
        // Robolectric hands this service's binder to any bindService call for it, so the activity
        // binds without the service being started for real.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundAudioService.class), audioService.onBind(null));
        // Gives the clip a 10000 ms duration and a negative preparation delay, for which
        // Robolectric's shadow never completes preparation, so the region showing it never
        // finishes it; the stuck test relies on this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Globals.getMediaPath() + "/33/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(10_000, -1));
    }

    @After
    public void tearDown() {
        // controller stays null when start was never called, and an activity that is already
        // destroyed is not shut down again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.get().shutdown(false);
        }
        server.stop();
    }

    private void start(int playlist, String... media) throws Exception {
        // Each name is a path below the media directory, such as 31/pic.jpg. Media given here are
        // on disk from the start, while those left out must be downloaded, as the overlay test
        // does.
        for (String name : media) {
            File file = new File(Globals.getMediaPath() + "/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        }
        DescriptorFormat.save(app, DESCRIPTOR.replace("PLAYLIST", String.valueOf(playlist)));
        controller = Robolectric.buildActivity(OblaLixActivity.class).setup();
        activity = controller.get();
        // Gives startup 11 s of looper time before the test goes on.
        idle(11_000L);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms real sleep plus 100 ms of looper time: about 5 s of wall
        // time for other threads and 50 s on the looper clock.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(100L);
        }
        // The failure message dumps the regions, so a timeout shows what each one was playing.
        assertTrue(activity.regions + " " + activity.primaryRegion, condition.getAsBoolean());
    }

    private static boolean plays(ScreenRegion region, String media) {
        // Relies on the region's toString ending its current media as "currentExecution: <id> -
        // <name>]"; the closing bracket stops a longer label from matching.
        return region.toString().contains("currentExecution: " + media + "]");
    }

    private void assertRestarted() {
        boolean restartAlarm = false;
        // A restart counts only when some scheduled alarm launches this activity with the
        // restarted extra set to true.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent launch = shadowOf(alarm.operation).getSavedIntent();
            restartAlarm |= OblaLixActivity.class.getName().equals(launch.getComponent().getClassName())
                    && launch.getBooleanExtra("restarted", false);
        }
        assertTrue("restart alarm", restartAlarm);
        // The current activity must also be finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stuckRegionIsReloadedThenTheAppRestarts() throws Exception {
        start(2, "33/clip.mp4");
        // The step taken and its time are kept here under stuck.step and stuck.at.
        SharedPreferences recovery = app.getSharedPreferences(RecoveryPolicy.PREFS, Context.MODE_PRIVATE);
        await(() -> plays(activity.regions.get(1), "33 - clip.mp4"));

        // Once the watchdog grace runs out, the first step is RELOAD, and the activity keeps
        // running.
        idle(Watchdog.GRACE_MS + 1_000L);
        assertEquals("RELOAD", recovery.getString("stuck.step", null));
        assertFalse(activity.isFinishing());

        // Moving stuck.at back by two cooldowns puts the last step outside the cooldown, so the
        // next stall escalates to RESTART.
        recovery.edit().putLong("stuck.at", System.currentTimeMillis() - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        idle(Watchdog.GRACE_MS + 1_000L);
        assertEquals("RESTART", recovery.getString("stuck.step", null));
        assertRestarted();
    }

    @Test
    public void uncaughtExceptionOnTheMainThreadIsRecordedAndRestartsTheApp() throws Exception {
        start(1, "31/pic.jpg", "32/ad.jpg");
        // Calls the installed default handler directly for the main thread, as a crash there
        // would, without throwing anything.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                new IllegalStateException("boom"));

        // The handler must leave crash state for the overlay, queue a non-empty error report and
        // schedule a restart.
        assertNotNull(BlackScreenOverlay.crashStore.loadCrashState(app));
        assertTrue(ErrorReporter.pending().get(0).length() > 0);
        assertRestarted();
    }

    @Test
    public void lowMemoryTrimRestartsTheApp() throws Exception {
        start(1, "31/pic.jpg", "32/ad.jpg");
        // 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL; with restartOnLowMemory true in
        // the descriptor the activity restarts straight away.
        activity.onTrimMemory(15);
        assertRestarted();
    }

    @Test
    public void overlayShowsWhileNothingIsReadyReportsOnceAndGoesWhenTheRegionPlays() throws Exception {
        // No media files are written, so nothing is ready to play.
        start(1);
        BlackScreenOverlay overlay = activity.statusMonitor.overlay;
        // Moving blackSince back by the grace makes the black screen count as having lasted long
        // enough for the overlay.
        overlay.blackSince -= OverlayStates.StateCalculator.BLACK_GRACE_MS;
        idle(5_000L);
        assertTrue(activity.statusMonitor.isOverlayShown());
        ViewGroup shown = overlay.overlayLayout;
        assertEquals(activity.getString(R.string.black_screen_not_ready_title),
                ((TextView) shown.getChildAt(0)).getText().toString());

        // The stub stores uploads under received/<terminal id>; exactly one errors- file must
        // arrive, and 10 s later there must still be only one.
        File received = new File(data, "received/" + Globals.getTerminalId(app));
        assertEquals(1, received.list((dir, name) -> name.startsWith("errors-")).length);
        idle(10_000L);
        assertEquals("reported once", 1, received.list((dir, name) -> name.startsWith("errors-")).length);

        // Puts media 31 on the stub server so downloadContents can fetch it; 30 s of looper time
        // then lets the region reach it, after which the overlay must be gone.
        new File(data, "media").mkdirs();
        Files.write(new File(data, "media/31.jpg").toPath(), new byte[] {1, 2, 3, 4});
        activity.downloadContents();
        await(() -> ContentRegistry.INSTANCE.getMedia(31).isReady());
        idle(30_000L);
        await(() -> plays(activity.regions.get(1), "31 - pic.jpg"));
        idle(5_000L);
        assertFalse(activity.statusMonitor.isOverlayShown());
    }

    @Test
    public void adPlaysInTheMainRegionAtItsIntervalThenThePlaylistResumes() throws Exception {
        start(1, "31/pic.jpg", "32/ad.jpg");
        ScreenRegion region = activity.regions.get(1);
        await(() -> plays(region, "31 - pic.jpg"));
        // A cut before the 60000 ms interval has passed leaves the ad unplayed.
        activity.adManager.cut();
        idle(100L);
        assertFalse("not before the interval", plays(activity.primaryRegion, "32 - ad.jpg"));

        // Moving lastAdAt back by exactly everyMs makes the next cut start the ad in the primary
        // region.
        activity.adManager.lastAdAt -= 60_000L;
        activity.adManager.cut();
        await(() -> plays(activity.primaryRegion, "32 - ad.jpg")
                && activity.primaryRegion.getView().getVisibility() == View.VISIBLE);
        // While the ad plays, no further order is queued for the primary region.
        assertNull(activity.adManager.nextOrder(activity.primaryRegion.getId()));

        // After its 5000 ms the primary region hides, and the main region is still on its image
        // and running, so the playlist has resumed.
        await(() -> activity.primaryRegion.getView().getVisibility() == View.GONE);
        assertTrue(plays(region, "31 - pic.jpg"));
        assertTrue(region.isRunning());
    }
}
