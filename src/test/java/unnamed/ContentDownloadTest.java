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

import org.json.JSONObject;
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

/** The activity's downloadContents() against the stub server: files fetched, checked, reported; a 404 retried. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private StubServer server;
    private OblaLixActivity activity;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder("data");
        server = StubServer.start(data, 0);
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        Globals.getPreferences(activity).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .putString("terminal.id", "t1").commit();
        ContentDownloader.getInstance().init(activity);
    }

    @After
    public void tearDown() {
        ContentDownloader.getInstance().shutdown();
        TaskExecutor.getInstance().shutdown();
        ContentRegistry.INSTANCE.getMediaMap().clear();
        ContentRegistry.INSTANCE.getLayoutMap().clear();
        server.stop();
    }

    @Test
    public void downloadContentsFetchesChecksAndReportsEachFileAndRetriesAFailedOne() throws Exception {
        byte[] image = serve("media/11.png", "image eleven");
        serve("media/12.mp4", "video twelve");
        serve("media/13.mp3", "audio thirteen");
        byte[] zip = zip("index.html", "<html>layout</html>");
        serve("templates/21.zip", zip);
        DescriptorFormat.save(activity, "{\"descriptorVersion\": \"1.0.0\", \"id\": \"T-1\", \"active\": true,"
                + " \"templates\": [{\"id\": 21, \"name\": \"html\", \"modified\": \"2024-05-30T08:00:00.000Z\", \"size\": "
                + zip.length + "}], \"medias\": ["
                + media(11, "IMAGE", "a.png", 12) + "," + media(12, "VIDEO", "b.mp4", 12) + ","
                + media(13, "AUDIO", "c.mp3", 14) + "," + media(14, "IMAGE", "d.png", 9) + "]}");
        activity.loadTerminal();
        for (Media media : activity.getTerminal().getMedias().values()) {
            MediaContent content = new MediaContent(media, activity);
            content.load();
            ContentRegistry.INSTANCE.addMedia(content);
        }
        for (Layout layout : activity.getTerminal().getLayouts().values()) {
            LayoutContent content = new LayoutContent(layout);
            content.load();
            ContentRegistry.INSTANCE.addLayout(content);
        }
        ContentRegistry registry = ContentRegistry.INSTANCE;

        activity.downloadContents();

        await(() -> registry.getMedia(11).isDownloaded() && registry.getMedia(12).isDownloaded()
                && registry.getMedia(13).isDownloaded() && registry.getMedia(14).isFailed()
                && registry.getLayout(21).isDownloaded());
        assertArrayEquals(image, Files.readAllBytes(new File(Globals.getMediaPath() + "/11/a.png").toPath()));
        assertTrue(new File(Globals.getMediaPath() + "/13/c.mp3").isFile());
        assertFalse(registry.getMedia(14).isDownloaded());
        assertFalse(new File(Globals.getMediaPath() + "/14/d.png").exists());
        assertEquals("<html>layout</html>", new String(Files.readAllBytes(
                new File(Globals.getTemplatePath() + "/21/index.html").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(Globals.getTemplatePath() + "/21.zip").exists());
        await(() -> reported("media", 11) && reported("media", 12) && reported("media", 13) && reported("layout", 21));
        assertTrue(registry.getMedia(11).isNotified());

        serve("media/14.png", "late one");
        activity.downloadContents();

        await(() -> registry.getMedia(14).isDownloaded());
        await(() -> reported("media", 14));
    }

    private String media(int id, String type, String name, int size) {
        return "{\"id\": " + id + ", \"type\": \"" + type + "\", \"name\": \"" + name
                + "\", \"modified\": \"2024-05-01T09:00:00.000Z\", \"size\": " + size + ", \"duration\": 10000}";
    }

    private byte[] serve(String path, String text) throws Exception {
        return serve(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] serve(String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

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

    private boolean reported(String type, int id) {
        File[] files = new File(server.getReceivedDir(), "t1").listFiles();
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
            return false;
        }
        return false;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("DBG " + e.getKey().getName() + " " + java.util.Arrays.toString(e.getValue()).replace(", ", "\n   ")); }
                throw new AssertionError("condition not met in time; media: " + ContentRegistry.INSTANCE.getAllMedia()
                        .stream().map(m -> m.getId() + (m.isDownloaded() ? " downloaded" : "") + (m.isFailed() ? " failed" : ""))
                        .collect(java.util.stream.Collectors.toList()) + ", pending: "
                        + ContentDownloader.getInstance().getPendingSummary());
            }
            Thread.sleep(50);
        }
    }
}
