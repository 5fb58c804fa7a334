/*
 * Robolectric tests that run OblaLixActivity through its full start against a StubServer and a
 * descriptor saved before each start, then check the splash, background audio, off-schedule
 * blanking, keys and menus, ROM install, logging and start-up prompts. setUp points the server
 * address preference at the stub, binds BackgroundAudioService so the activity reaches the test's
 * instance, saves the descriptor without schedules and writes four-byte media files that
 * ShadowMediaPlayer knows as 1000 ms clips. Each test calls start() and then moves the main looper
 * on with idle or await, reading activity fields directly and private scheduler state through
 * reflection; tearDown shuts the activity down and stops the server.
 */
package tv.oblalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;
import tv.oblalix.service.BackgroundAudioService;
import unnamed.AppEnvironment;
import unnamed.DescriptorFormat;
import unnamed.DescriptorLoader;
import unnamed.Globals;
import unnamed.ScreenRegion;

/** The activity's own jobs, started as the launcher starts it: start and play, background audio, screen off by
 * schedule, keys and menu, ROM install, logging, start-up prompts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Descriptor template whose bare SCHEDULES token saveDescriptor replaces with nothing or with
     * a "schedules" member plus its trailing comma. Region 2 is the queue management region, which
     * the ticket test relies on. The background playlist mixes audio 21, image 23 and audio 22,
     * and the branding background #112233 is the colour the root takes after the splash.
     */
    private static final String DESCRIPTOR = "{\"descriptorVersion\": \"1.0.0\", \"id\": \"T-7\", \"pid\": 7,"
            + " \"active\": true, \"ticketCallingAllowed\": true, \"ticketCallingPattern\": \"A{n}\","
            + " \"ticketCallingDuration\": 8000, \"queueManagementRegionId\": 2, SCHEDULES"
            + " \"medias\": ["
            + "  {\"id\": 21, \"type\": \"AUDIO\", \"name\": \"one.mp3\", \"size\": 4, \"duration\": 1000},"
            + "  {\"id\": 22, \"type\": \"AUDIO\", \"name\": \"two.mp3\", \"size\": 4, \"duration\": 1000},"
            + "  {\"id\": 23, \"type\": \"IMAGE\", \"name\": \"pic.jpg\", \"size\": 4, \"duration\": 5000}],"
            + " \"playlists\": [{\"id\": 1, \"name\": \"Main\", \"items\": [{\"mediaId\": 23}]}],"
            + " \"channel\": {\"id\": 3, \"name\": \"Two\", \"width\": 1920, \"height\": 1080, \"regions\": ["
            + "  {\"id\": 1, \"title\": \"Main\", \"playlistId\": 1, \"x\": 0, \"y\": 0, \"z\": 0, \"w\": 1440, \"h\": 1080},"
            + "  {\"id\": 2, \"title\": \"Queue\", \"playlistId\": 1, \"x\": 1440, \"y\": 0, \"z\": 1, \"w\": 480, \"h\": 1080}]},"
            + " \"bgap\": {\"id\": 9, \"name\": \"Background\","
            + "  \"items\": [{\"mediaId\": 21}, {\"mediaId\": 23}, {\"mediaId\": 22}]},"
            + " \"branding\": {\"ad\": {\"everyMs\": 3600000, \"mediaId\": 23, \"durationMs\": 5000,"
            + "  \"background\": \"#112233\"}}}";

    /**
     * Gives each test a fresh directory for the stub server's data and for the log override
     * target.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private BackgroundAudioService audioService;
    private ActivityController<OblaLixActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Sets up a test WorkManager for the application, so WorkManager calls made while the
        // activity starts run against it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // The 0 passed here is not the port in use; the address preference below is built from
        // getPort().
        server = StubServer.start(folder.newFolder("server"), 0);
        Globals.getPreferences(app).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .putBoolean("server.secure.20220917", true).commit();
        // Turns automatic time on in the global settings before the activity starts.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        audioService = Robolectric.setupService(BackgroundAudioService.class);
        // Makes the activity's bindService for this component return this service's binder, so
        // serviceBound becomes true and audioService.mediaPlayer is the player the activity
        // drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundAudioService.class), audioService.onBind(null));
        // An empty replacement leaves the descriptor with no schedules, so every test but the
        // schedule one plays all day.
        saveDescriptor("");
        // Files go to <media path>/<media id>/<name>. Each one gets a MediaInfo of 1000 ms
        // duration and no preparation delay, because ShadowMediaPlayer needs one for every data
        // source it is asked to play.
        for (String media : new String[] {"21/one.mp3", "22/two.mp3", "23/pic.jpg"}) {
            File file = new File(Globals.getMediaPath() + "/" + media);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() {
        // Skipped when the activity is already destroyed. Otherwise shutdown(false) runs before
        // the lifecycle is driven down to destroy.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.get().shutdown(false);
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Builds the DataSource from the same path form as setUp, so equals matches what the activity
     * hands to the media player.
     */
    private static DataSource source(String media) {
        return DataSource.toDataSource(Globals.getMediaPath() + "/" + media);
    }

    private void saveDescriptor(String schedules) throws Exception {
        DescriptorFormat.save(app, DESCRIPTOR.replace("SCHEDULES", schedules));
    }

    private OblaLixActivity start() {
        // setup() drives create, start, resume and visible before the test goes on.
        controller = Robolectric.buildActivity(OblaLixActivity.class).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        // Advances the paused main looper clock by ms and runs every post that falls due within
        // it, such as the splash timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper and the background tasks run until the condition holds (at most 5 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. The real sleep lets background threads progress,
        // and idle then runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static KeyEvent key(int keyCode, int meta) {
        // An ACTION_UP event with down and event time 0, repeat count 0 and the given meta state,
        // e.g. META_CTRL_ON for Ctrl shortcuts.
        return new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, keyCode, 0, meta);
    }

    /**
     * Reads the scheduler's private entries list and returns the TimerTask whose taskName matches,
     * so a test can run it at once instead of waiting for its timer.
     */
    private static TimerTask scheduled(unnamed.TaskScheduler scheduler, String name) throws Exception {
        Field entries = unnamed.TaskScheduler.class.getDeclaredField("entries");
        entries.setAccessible(true);
        for (Object entry : (List<?>) entries.get(scheduler)) {
            Field taskName = entry.getClass().getDeclaredField("taskName");
            taskName.setAccessible(true);
            if (name.equals(taskName.get(entry))) {
                Field task = entry.getClass().getDeclaredField("task");
                task.setAccessible(true);
                return (TimerTask) task.get(entry);
            }
        }
        // Reached only when no entry carries that name.
        throw new AssertionError("no task " + name);
    }

    @Test
    public void startShowsTheSplashForTenSecondsThenPlaysTheRegions() throws Exception {
        OblaLixActivity activity = start();

        // Start has created the data folder under the storage root and the trash folder.
        assertTrue(new File(Globals.getStorageRoot() + "/oblalix/data").isDirectory());
        assertTrue(new File(Globals.getTrashPath()).isDirectory());
        assertEquals("T-7", activity.getTerminal().getPlayerId());
        // Regions are keyed by region id, 1 and 2 here, not by list position.
        assertEquals(2, activity.regions.size());
        // During the splash the primary region already shows the image item while loading is still
        // true and region 1 is stopped.
        await(() -> find(activity.primaryRegion.getView(), ImageView.class) != null);
        assertTrue(activity.loading);
        assertFalse(activity.regions.get(1).isRunning());
        View root = activity.findViewById(R.id.rlRoot);
        // The root stays opaque black while the splash is up.
        assertEquals(0xff000000, ((ColorDrawable) root.getBackground()).getColor());

        // Still loading after 8 s but done after 11 s in all, so the splash ends between those two
        // points.
        idle(8_000L);
        assertTrue(activity.loading);
        idle(3_000L);
        assertFalse(activity.loading);
        assertTrue(activity.regions.get(1).isRunning());
        assertTrue(activity.regions.get(2).isRunning());
        // The branding colour #112233 now fills the root with full alpha, 0xff112233.
        assertEquals(0xff112233, ((ColorDrawable) root.getBackground()).getColor());
        await(() -> find(activity.regions.get(1).getView(), ImageView.class) != null);
    }

    @Test
    public void backgroundAudioPlaysItsAudioItemsOneAfterAnotherAlsoAfterAnError() throws Exception {
        // Replaces the earlier MediaInfo for two.mp3 with one that reports an I/O error 500 ms
        // into its 1000 ms.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                android.media.MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(source("22/two.mp3"), failing);
        // EMULATE makes calls in a wrong player state act as they would on a device instead of
        // passing silently.
        shadowOf(audioService.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        OblaLixActivity activity = start();
        assertTrue(activity.serviceBound);

        // Samples the player's data source every 100 ms for 20 s and records it only when it
        // differs from the last one recorded, so each track shows once per change.
        List<DataSource> played = new java.util.ArrayList<>();
        for (int i = 0; i < 200; i++) {
            idle(100L);
            DataSource playing = shadowOf(audioService.mediaPlayer).getDataSource();
            if (playing != null && (played.isEmpty() || !playing.equals(played.get(played.size() - 1)))) {
                played.add(playing);
            }
        }
        // The background schedule holds 2 of the 3 listed items; image 23 is left out.
        assertEquals(2, activity.backgroundPlaylist.getSchedule().getItems().size());
        // Expected order: one.mp3, then two.mp3, which fails at 500 ms, then one.mp3 again,
        // showing that playback moves on after the error. Only the first three changes are
        // compared.
        assertEquals(java.util.Arrays.asList(source("21/one.mp3"), source("22/two.mp3"), source("21/one.mp3")),
                played.subList(0, Math.min(3, played.size())));
    }

    @Test
    public void offScheduleTheScreenTurnsBlackAndComesBack() throws Exception {
        // Builds a days list of every weekday 1..7 except today's (Sunday is 1 in Calendar). If
        // today is 4 it reads "1,2,3,5,6,7", so the all-day schedule leaves out exactly today.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        StringBuilder days = new StringBuilder();
        for (int day = 1; day <= 7; day++) {
            if (day != today) {
                days.append(days.length() > 0 ? "," : "").append(day);
            }
        }
        saveDescriptor("\"schedules\": [{\"start\": \"00:00\", \"end\": \"23:59\", \"days\": \"" + days + "\"}],");
        OblaLixActivity activity = start();
        // Moves past the splash so that both regions are running before the check.
        idle(10_000L);
        assertTrue(activity.regions.get(1).isRunning());
        // Runs the off check directly: with today off schedule it sets serverOff and stops both
        // regions.
        TimerTask check = scheduled(activity.fixedScheduler, "[Server Off Check]");

        check.run();
        assertTrue(activity.serverOff);
        assertFalse(activity.regions.get(1).isRunning());
        assertFalse(activity.regions.get(2).isRunning());

        // Swaps in a terminal parsed from the descriptor without schedules, so the next check
        // finds today on schedule and restarts the regions.
        activity.setTerminal(DescriptorLoader.parser.parse(
                new java.io.ByteArrayInputStream(DESCRIPTOR.replace("SCHEDULES", "").getBytes()), activity));
        check.run();
        assertFalse(activity.serverOff);
        assertTrue(activity.regions.get(1).isRunning());
    }

    @Test
    public void exitKeysAndMenusDoWhatTheySay() throws Exception {
        OblaLixActivity activity = start();

        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_I, key(KeyEvent.KEYCODE_I, KeyEvent.META_CTRL_ON)));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Globals.getTerminalId(activity), shadowOf(info).getMessage().toString());

        // Ctrl+S opens the dialog held in activity.dialog.
        activity.onKeyUp(KeyEvent.KEYCODE_S, key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON));
        assertTrue(activity.dialog.isShowing());

        // The first back shows the press-again toast. Waiting 2 s lets that window lapse, so the
        // second back does not finish the activity.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, 0));
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        idle(2_000L);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, 0));
        assertFalse(activity.isFinishing());
        // Home finishes at once and stores the exit time in last_manual_exit.
        activity.onKeyUp(KeyEvent.KEYCODE_HOME, key(KeyEvent.KEYCODE_HOME, 0));
        assertTrue(activity.isFinishing());
        assertTrue(Globals.getPreferences(activity).getLong("last_manual_exit", 0L) > 0L);
    }

    @Test
    public void downHeldFiveSecondsSwitchesTheEnvironmentAndRestarts() throws Exception {
        OblaLixActivity activity = start();
        assertTrue(new File(Globals.getDescriptorPath()).exists());

        // KeyEvent(downTime 0, eventTime 4000, ...) means down has been held for 4 s, which is not
        // yet enough for the menu. At 5 s the menu opens.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(0L, 4_000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1));
        assertFalse(activity.dialogShowing);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(0L, 5_000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 2));
        assertTrue(activity.dialogShowing);
        // Item 1 of the environment list is the one that yields "dev"; the confirmation then needs
        // its positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(0L);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0L);

        // Switching stores the environment, deletes the descriptor and contents, and kills the
        // process so it restarts.
        assertEquals("dev", AppEnvironment.get(activity));
        assertFalse(new File(Globals.getDescriptorPath()).exists());
        assertFalse(new File(Globals.getContentsPath()).exists());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theKeyboardCallsTicketsInTheQueueRegion() throws Exception {
        OblaLixActivity activity = start();
        // Waits out the splash so the queue region is running before the keys are typed.
        idle(10_000L);

        // Typing 4 and 7, deleting the 7, then numpad 2 leaves "42". Enter calls it through the
        // pattern "A{n}" as "A42".
        for (int keyCode : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_ENTER}) {
            activity.onKeyUp(keyCode, key(keyCode, 0));
        }
        ScreenRegion queue = activity.regions.get(2);
        await(() -> find(queue.getView(), WebView.class) != null);
        String url = shadowOf(find(queue.getView(), WebView.class)).getLastLoadedUrl();
        // The call is shown as a data:text/html page in the queue region (region 2), and region 1
        // gets no WebView.
        assertTrue(url, url.startsWith("data:text/html") && url.contains("A42"));
        assertNull(find(activity.regions.get(1).getView(), WebView.class));
    }

    @Test
    public void romInTheStorageFolderReplacesTheDataFolderAndItsTerminalLoadsOnANewDevice() throws Exception {
        // A file that must vanish when the ROM replaces the data folder.
        File old = new File(Globals.getStorageRoot() + "/oblalix/data/old.txt");
        Files.write(old.toPath(), new byte[] {1});
        // Removing the descriptor and its format preference makes this look like a new device, so
        // the terminal can only come from the ROM.
        new File(Globals.getDescriptorPath()).delete();
        Globals.getPreferences(app).edit().remove(DescriptorFormat.PREFERENCE).commit();
        // The ROM is a zip at <storage>/oblalix/player.rom.zip whose entries sit under data/ and
        // mirror the data folder layout.
        File rom = new File(Globals.getStorageRoot() + "/oblalix/player.rom.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rom))) {
            zip.putNextEntry(new ZipEntry("data/contents/media/23/pic.jpg"));
            zip.write(new byte[] {9, 9, 9, 9});
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("data/terminal.json"));
            zip.write(DESCRIPTOR.replace("SCHEDULES", "").replace("T-7", "T-ROM").getBytes());
            zip.closeEntry();
        }

        OblaLixActivity activity = start();

        // Start deletes the zip once it is applied and clears what was in the old data folder.
        assertFalse(rom.exists());
        assertFalse(old.exists());
        // The media file now holds the ROM's bytes (9), not the four bytes setUp wrote.
        assertEquals(9, Files.readAllBytes(new File(Globals.getMediaPath() + "/23/pic.jpg").toPath())[0]);
        assertEquals("T-ROM", activity.getTerminal().getPlayerId());
        assertEquals(2, activity.regions.size());
    }

    @Test
    public void logsAreWrittenUnderTheStorageAndALogbackXmlThereOverridesThem() throws Exception {
        // A logback.xml under <storage>/oblalix whose single FileAppender writes bare messages to
        // custom.log.
        File override = new File(Globals.getStorageRoot() + "/oblalix/logback.xml");
        override.getParentFile().mkdirs();
        File custom = new File(folder.getRoot(), "custom.log");
        Files.write(override.toPath(), ("<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
                + "<file>" + custom + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
                + "<root level=\"INFO\"><appender-ref ref=\"F\"/></root></configuration>").getBytes());

        OblaLixActivity activity = start();
        OblaLixActivity.LOG.info("after the override");
        assertTrue(new String(Files.readAllBytes(custom.toPath())).contains("after the override"));

        // Deleting the override, then resetting and auto-configuring the logback context, brings
        // the bundled configuration back; reset also drops the override's appender.
        override.delete();
        ch.qos.logback.classic.LoggerContext context =
                (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        context.reset();
        new ch.qos.logback.classic.util.ContextInitializer(context).autoConfig();
        OblaLixActivity.LOG.info("bundled config");
        // The exhibitions logger writes only the message and a newline to its own file, even at
        // trace level.
        OblaLixActivity.EXHIBITIONS_LOG.trace("exhibition line");
        File log = new File(Globals.getStorageRoot() + "/oblalix/log/oblalix.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("bundled config"));
        File exhibitions = new File(Globals.getStorageRoot() + "/oblalix/log/exhibitions.log");
        assertEquals("exhibition line\n", new String(Files.readAllBytes(exhibitions.toPath())));
        assertEquals("oblalix.2024-06-01.0.log.zip", rolledName(context, "APP"));
        assertEquals("exhibitions.2024-06-01.0.log.zip", rolledName(context, "EXHIBITIONS"));
        assertNotNull(activity);
    }

    /** The name a day's first roll of the appender gets in log/compressed (the names LogSenderWorker uploads). */
    private static String rolledName(ch.qos.logback.classic.LoggerContext context, String appender) {
        ch.qos.logback.core.rolling.RollingFileAppender<?> rolling = null;
        for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
            if (logger.getAppender(appender) != null) {
                rolling = (ch.qos.logback.core.rolling.RollingFileAppender<?>) logger.getAppender(appender);
            }
        }
        String pattern = ((ch.qos.logback.core.rolling.RollingPolicyBase) rolling.getRollingPolicy())
                .getFileNamePattern();
        File rolled = new File(pattern.replaceAll("%d\\{[^}]*\\}", "2024-06-01").replace("%i", "0"));
        // Rolled files must land in <storage>/oblalix/log/compressed.
        assertEquals(new File(Globals.getStorageRoot() + "/oblalix/log/compressed"), rolled.getParentFile());
        return rolled.getName();
    }

    @Test
    public void startUpPromptsAreShownOnceAsTheCodeDecides() throws Exception {
        // Registers another app's HOME activity so the activity finds a launcher other than itself
        // and asks about the home role.
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).setResolveInfosForIntent(
                new android.content.Intent(android.content.Intent.ACTION_MAIN)
                        .addCategory(android.content.Intent.CATEGORY_HOME), java.util.Collections.singletonList(launcher));
        // Fine location is granted in advance, so it must be absent from the request while
        // RECORD_AUDIO is asked for.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        OblaLixActivity activity = start();

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(android.Manifest.permission.RECORD_AUDIO));
        assertFalse(java.util.Arrays.asList(asked).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        // A simulated fix from the location manager reaches Globals.getLocation once the main
        // looper runs.
        shadowOf((android.location.LocationManager) app.getSystemService("location")).simulateLocation(here);
        idle(0L);
        assertEquals(-23.5, Globals.getLocation().getLatitude(), 0.0);
        // Start also opens the system screen that asks to ignore battery optimizations.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog home = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.home_role_title), shadowOf(home).getTitle().toString());
        // Showing the home role dialog sets home_role_asked, so it is asked only once.
        assertTrue(Globals.getPreferences(activity).getBoolean("home_role_asked", false));

        // With the earlier dialogs cleared, a second check shows the accessibility prompt but not
        // the home role one.
        ShadowDialog.reset();
        activity.checkHomeRole();
        List<String> titles = new java.util.ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertFalse(titles.contains(activity.getString(R.string.home_role_title)));
        assertTrue(titles.contains(activity.getString(R.string.accessibility_title)));

        // Answers request code 1 with a result array as long as the asked list. The activity then
        // shows permissions_required and has finished within 4 s.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        idle(0L);
        assertEquals(activity.getString(R.string.permissions_required), ShadowToast.getTextOfLatestToast());
        idle(4_000L);
        assertTrue(activity.isFinishing());
    }
}
