/*
 * Tests the activity's server jobs against a StubServer that serves the descriptor from
 * terminals/t-5/descriptor.json in its data folder and stores what the terminal sends under its
 * received folder for t-5. setUp fixes the terminal.id preference to t-5 so that the activity and
 * those paths agree, and serve() rewrites the descriptor to offer one or two regions. The tests
 * drive pairing through a direct tick, trigger update, status and screenshot requests from the
 * server side and wait with await, then check the server choice dialog and what choosing a server
 * clears.
 */
package tv.oblalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import tv.oblalix.service.BackgroundAudioService;
import unnamed.DescriptorFormat;
import unnamed.Globals;
import unnamed.ServerConfig;

/** The activity's server jobs against the stub server: pairing, update, sync, server choice. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Must match the terminal.id preference and the stub server's per-terminal folder names.
     */
    private static final String TERMINAL = "t-5";
    /**
     * SECOND is replaced by serve() with the SECOND region JSON for two regions or with "" for
     * one.
     */
    private static final String DESCRIPTOR = "{\"descriptorVersion\": \"1.0.0\", \"id\": \"P-5\", \"active\": true,"
            + " \"medias\": [{\"id\": 1, \"type\": \"IMAGE\", \"name\": \"red.png\", \"size\": 508, \"duration\": 5000}],"
            + " \"playlists\": [{\"id\": 1, \"name\": \"Main\", \"items\": [{\"mediaId\": 1}]}],"
            + " \"channel\": {\"id\": 3, \"name\": \"Two\", \"width\": 1920, \"height\": 1080, \"regions\": ["
            + "  {\"id\": 1, \"title\": \"Main\", \"playlistId\": 1, \"x\": 0, \"y\": 0, \"z\": 0, \"w\": 1440, \"h\": 1080}"
            + "  SECOND]}}";
    private static final String SECOND = ", {\"id\": 2, \"title\": \"Side\", \"playlistId\": 1, \"x\": 1440, \"y\": 0,"
            + " \"z\": 1, \"w\": 480, \"h\": 1080}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File data;
    private StubServer server;
    private ActivityController<OblaLixActivity> controller;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        BackgroundAudioService audioService = Robolectric.setupService(BackgroundAudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundAudioService.class), audioService.onBind(null));
        data = folder.newFolder("server");
        new File(data, "media").mkdirs();
        // The relative path requires the working directory to be the module root. The image is
        // served as media/1.png.
        Files.copy(new File("stubs/data/media/1.png").toPath(), new File(data, "media/1.png").toPath());
        server = StubServer.start(data, 0);
        // Presetting terminal.id fixes the id the activity reports, so it can be looked for on
        // screen and in server paths.
        Globals.getPreferences(app).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .putBoolean("server.secure.20220917", true).putString("terminal.id", TERMINAL).commit();
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.get().shutdown(false);
            controller.destroy();
        }
        server.stop();
    }

    private void serve(String regions) throws Exception {
        // Rewriting this file changes what the stub hands out on the next pairing or update.
        File dir = new File(data, "terminals/" + TERMINAL);
        dir.mkdirs();
        Files.write(new File(dir, "descriptor.json").toPath(),
                DESCRIPTOR.replace("SECOND", regions).getBytes(StandardCharsets.UTF_8));
    }

    private int received(String prefix) {
        // Counts the files received for the terminal whose names start with prefix, and gives 0
        // when the folder does not exist yet (list returns null).
        String[] names = new File(server.getReceivedDir(), TERMINAL).list((dir, name) -> name.startsWith(prefix));
        return names != null ? names.length : 0;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Joins the text of every TextView under the view, depth-first in child order.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void unknownTerminalIsPairedUpdatedAndAnswersSyncRequests() throws Exception {
        controller = Robolectric.buildActivity(OblaLixActivity.class).setup();
        OblaLixActivity activity = controller.get();
        // Past the splash, an unactivated terminal shows its own id in the primary region.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(activity.getTerminal().isActivated());
        await(() -> text(activity.primaryRegion.getView()).contains(TERMINAL));

        serve(SECOND);
        // Ticks the pairing task directly instead of waiting for its period. The served descriptor
        // activates the terminal, saves it and gives two regions.
        activity.pairingTask.tick();
        await(() -> activity.getTerminal().isActivated() && activity.regions.size() == 2);
        assertTrue(new File(Globals.getDescriptorPath()).isFile());

        serve("");
        // An update request after serving one region must shrink the layout to one region.
        server.request(TERMINAL, "update");
        await(() -> activity.regions.size() == 1);

        // Takes the status count as a baseline, because status reports may already have been sent,
        // then expects more status files and exactly one screenshot.
        int statuses = received("status-");
        server.request(TERMINAL, "status");
        server.request(TERMINAL, "screenshot");
        await(() -> received("status-") > statuses && received("screenshot-") == 1);
    }

    @Test
    public void chosenServerIsSavedAndAChangeClearsTheContents() throws Exception {
        controller = Robolectric.buildActivity(OblaLixActivity.class).setup();
        OblaLixActivity activity = controller.get();
        // Saves a descriptor first, so that its deletion shows the server change cleared the
        // contents.
        DescriptorFormat.save(activity, DESCRIPTOR.replace("SECOND", ""));

        activity.showServerDialog();
        AlertDialog dialog = (AlertDialog) activity.dialog;
        ListView list = dialog.getListView();
        // Picks position 1 of the server list and confirms it with the positive button.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.default_server_address),
                Globals.getPreferences(activity).getString("server.address", null));
        assertEquals("https://" + activity.getString(R.string.default_server_address), ServerConfig.getServerUrl(activity));
        assertFalse(new File(Globals.getDescriptorPath()).exists());
        assertEquals(activity.getString(R.string.server_changed), ShadowToast.getTextOfLatestToast());
    }
}
