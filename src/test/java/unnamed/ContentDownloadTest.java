/*
 * Runs OblaLixActivity on a descriptor saved through DescriptorFormat, with a StubServer serving
 * files from a temporary data folder. The test checks that downloadContents fetches each media and
 * template, stores it under the Globals paths, and that the server receives a ready report for it.
 * A media the server lacks ends up failed and is fetched by a later call once it is served.
 * Downloads finish on other threads, so the test polls with await. After each test the activity is
 * shut down and the registry singleton is cleared. One test runs FileDownloader on its own against
 * a JDK HttpServer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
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
import org.robolectric.Shadows;

import stub.StubServer;
import tv.oblalix.OblaLixActivity;
import tv.oblalix.service.BackgroundAudioService;

/** The activity's downloadContents() against the stub server: files fetched, checked, reported; a 404 retried. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private StubServer server;
    private ActivityController<OblaLixActivity> controller;

    @Before
    public void setUp() throws Exception {
        // This is the folder the stub server serves from; serve writes files under it by relative
        // path.
        data = folder.newFolder("data");
        server = StubServer.start(data, 0);
        Context app = RuntimeEnvironment.getApplication();
        // commit makes the address and terminal id readable before the activity starts; the id t1
        // is also the folder where the server stores the reports that reported reads.
        Globals.getPreferences(app).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .putBoolean("server.secure.20220917", true).putString("terminal.id", "t1").commit();
        // Sets up a test WorkManager so the activity can use WorkManager under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Robolectric creates no bound services, so a bind to BackgroundAudioService is answered
        // with the binder of one built here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundAudioService.class),
                Robolectric.buildService(BackgroundAudioService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        // controller is still null if a test failed before starting the activity, or never started
        // one, so shutdown is only tried on a started activity.
        if (controller != null) {
            controller.get().shutdown(false);
            controller.destroy();
        }
        // The registry is a singleton that outlives each test, so its maps are emptied to keep
        // tests apart.
        ContentRegistry.INSTANCE.getMediaMap().clear();
        ContentRegistry.INSTANCE.getLayoutMap().clear();
        server.stop();
    }

    /** Starts the activity on a saved descriptor: its start syncs the registry with it. */
    private OblaLixActivity start(String descriptor) throws Exception {
        // Saving comes before setup, so the activity's start already sees this descriptor.
        DescriptorFormat.save(RuntimeEnvironment.getApplication(), descriptor);
        controller = Robolectric.buildActivity(OblaLixActivity.class).setup();
        return controller.get();
    }

    @Test
    public void downloadContentsFetchesChecksAndReportsEachFileAndRetriesAFailedOne() throws Exception {
        // Each listed size equals the served byte count: "image eleven" and "video twelve" are 12
        // bytes and "audio thirteen" is 14. Media 14 is listed at 9 bytes but not served yet. The
        // template's size is the real zip length.
        byte[] image = serve("media/11.png", "image eleven");
        serve("media/12.mp4", "video twelve");
        serve("media/13.mp3", "audio thirteen");
        byte[] zip = zip("index.html", "<html>layout</html>");
        serve("templates/21.zip", zip);
        OblaLixActivity activity = start(descriptor(media(11, "IMAGE", "a.png", 12) + ","
                + media(12, "VIDEO", "b.mp4", 12) + "," + media(13, "AUDIO", "c.mp3", 14) + ","
                + media(14, "IMAGE", "d.png", 9), "{\"id\": 21, \"name\": \"html\", \"modified\": "
                + "\"2024-05-30T08:00:00.000Z\", \"size\": " + zip.length + "}"));
        ContentRegistry registry = ContentRegistry.INSTANCE;

        // One call starts every download; completion is then awaited by polling the registry.
        activity.downloadContents();

        await(() -> registry.getMedia(11).isDownloaded() && registry.getMedia(12).isDownloaded()
                && registry.getMedia(13).isDownloaded() && registry.getMedia(14).isFailed()
                && registry.getLayout(21).isDownloaded());
        assertArrayEquals(image, Files.readAllBytes(new File(Globals.getMediaPath() + "/11/a.png").toPath()));
        assertTrue(new File(Globals.getMediaPath() + "/13/c.mp3").isFile());
        // The failed media must leave no file behind.
        assertFalse(registry.getMedia(14).isDownloaded());
        assertFalse(new File(Globals.getMediaPath() + "/14/d.png").exists());
        assertEquals("<html>layout</html>", new String(Files.readAllBytes(
                new File(Globals.getTemplatePath() + "/21/index.html").toPath()), StandardCharsets.UTF_8));
        // After unpacking, the template zip must be gone and only its contents remain in folder
        // 21.
        assertFalse(new File(Globals.getTemplatePath() + "/21.zip").exists());
        await(() -> reported("media", 11) && reported("media", 12) && reported("media", 13) && reported("layout", 21));
        // The media is expected to be marked notified once the server has its report.
        assertTrue(registry.getMedia(11).isNotified());

        // "late one!" is 9 bytes, matching media 14's listed size, so the second call can now
        // succeed.
        serve("media/14.png", "late one!");
        activity.downloadContents();

        await(() -> registry.getMedia(14).isDownloaded());
        await(() -> reported("media", 14));
    }

    @Test
    public void aMediaLeftOutOfTheDescriptorLeavesTheRegistryAtTheNextUpdate() throws Exception {
        OblaLixActivity activity = start(descriptor(media(11, "IMAGE", "a.png", 12) + ","
                + media(12, "AUDIO", "b.mp3", 12), ""));
        ContentRegistry registry = ContentRegistry.INSTANCE;
        assertEquals(2, registry.getMediaCount());

        // The new descriptor drops media 12; after onTerminalUpdated the registry must hold only
        // media 11.
        DescriptorFormat.save(activity, descriptor(media(11, "IMAGE", "a.png", 12), ""));
        activity.onTerminalUpdated();

        assertEquals(1, registry.getMediaCount());
        assertEquals("a.png", registry.getMedia(11).getName());
    }

    /** FileDownloader: a body without a content type is saved; one cut short or a bad address fails, counted once. */
    @Test
    public void aBodyWithoutContentTypeIsSavedAndACutOneOrABadAddressFails() throws Exception {
        // A plain JDK server rather than the stub, so responses can be shaped: /plain sends no
        // Content-Type, and /cut promises 100 bytes but sends only 50.
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/plain", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("plain".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        http.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[50]);
            exchange.close();
        });
        http.start();
        DownloadState state = new DownloadState();
        // A fresh DownloadState with one download marked started lets the test read the active
        // count from its text.
        DownloadState.setInstance(state);
        state.onDownloadStarted();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            assertEquals("error", download("no address"));
            // After the malformed address fails, the state text must still begin with "active:
            // 1,", the count set just above.
            assertTrue(state.toString(), state.toString().startsWith("active: 1,"));
            assertEquals("ready", download(base + "/plain"));
            assertEquals("plain", new String(Files.readAllBytes(new File(folder.getRoot(), "file").toPath()),
                    StandardCharsets.UTF_8));
            // The short body must end in onError, not in a ready file.
            assertEquals("error", download(base + "/cut"));
        } finally {
            http.stop(0);
        }
    }

    /**
     * Downloads to the same file each time and turns the callbacks into "error", "ready",
     * "missing", or "none" if neither ran. outcome is read as soon as download returns, so the
     * result depends on the callbacks having run by then.
     */
    private String download(String uri) {
        File file = new File(folder.getRoot(), "file");
        // Deleting first stops a file left by an earlier call from making this call look ready.
        file.delete();
        String[] outcome = {"none"};
        FileDownloader.download(RuntimeEnvironment.getApplication(), uri, file.getPath(), null, null,
                new FileDownloader.DownloadListenerAdapter() {
                    @Override
                    public void onError(Exception e) {
                        outcome[0] = "error";
                    }

                    @Override
                    public void onFileReady(File ready) {
                        // Counts as ready only if the callback hands back the requested file and
                        // that file exists as a regular file.
                        outcome[0] = file.equals(ready) && ready.isFile() ? "ready" : "missing";
                    }
                }, null);
        return outcome[0];
    }

    /**
     * Builds a minimal active descriptor whose channel has no regions; medias and templates are
     * comma-joined JSON objects placed inside the arrays, and an empty string gives an empty
     * array.
     */
    private static String descriptor(String medias, String templates) {
        return "{\"descriptorVersion\": \"1.0.0\", \"id\": \"T-1\", \"active\": true, \"medias\": [" + medias
                + "], \"templates\": [" + templates + "],"
                + " \"channel\": {\"id\": 1, \"name\": \"c\", \"width\": 1920, \"height\": 1080, \"regions\": []}}";
    }

    /**
     * Every media shares the same modified time and a 10 000 ms duration; the callers pass as size
     * the byte count of the file they serve, except for media 14 before it is served.
     */
    private static String media(int id, String type, String name, int size) {
        return "{\"id\": " + id + ", \"type\": \"" + type + "\", \"name\": \"" + name
                + "\", \"modified\": \"2024-05-01T09:00:00.000Z\", \"size\": " + size + ", \"duration\": 10000}";
    }

    private byte[] serve(String path, String text) throws Exception {
        return serve(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates any missing folders, writes the bytes under the served data folder and returns them,
     * so the test can compare them with the saved copy.
     */
    private byte[] serve(String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /**
     * Builds a one-entry zip through a temp file, reads back its bytes and deletes the temp file.
     */
    private static byte[] zip(String name, String text) throws Exception {
        File file = File.createTempFile("layout", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /**
     * Looks for a reports-* file saved by the stub server for terminal t1 whose JSON has the given
     * type and id with ready set to true.
     */
    private boolean reported(String type, int id) {
        File[] files = new File(server.getReceivedDir(), "t1").listFiles();
        // listFiles gives null while the folder does not exist yet, that is, before any report has
        // arrived.
        if (files == null) {
            return false;
        }
        try {
            for (File file : files) {
                if (file.getName().startsWith("reports-")) {
                    JSONObject report = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    if (type.equals(report.optString("type")) && report.optInt("id") == id
                            && report.optBoolean("ready")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A report that fails to read or parse counts as not reported, so await simply tries
            // again on its next poll.
            return false;
        }
        return false;
    }

    /**
     * Polls the condition every 50 ms for up to 15 s; on timeout the error lists each media's id
     * and state together with the downloader's pending summary.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time; media: " + ContentRegistry.INSTANCE.getAllMedia()
                        .stream().map(m -> m.getId() + (m.isDownloaded() ? " downloaded" : "") + (m.isFailed() ? " failed" : ""))
                        .collect(java.util.stream.Collectors.toList()) + ", pending: "
                        + ContentDownloader.getInstance().getPendingSummary());
            }
            Thread.sleep(50);
        }
    }
}
