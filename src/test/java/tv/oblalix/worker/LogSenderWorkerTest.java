/*
 * Checks LogSenderWorker against a StubServer on the loopback address. Zip files are placed in the
 * compressed log folder with chosen ages. After the worker runs, the test reads the server's
 * received folder to see which files arrived, and the local folder to see which were deleted. Each
 * test gets a fresh server, with its data in a TemporaryFolder, and the server.address preference
 * is pointed at it before the worker runs.
 */
package tv.oblalix.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import unnamed.Globals;

@RunWith(RobolectricTestRunner.class)
public class LogSenderWorkerTest {
    private static final long HOUR = 60L * 60 * 1000;

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File compressed = new File(Globals.getStorageRoot() + "/oblalix/log/compressed");
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server pick a free port, which getPort then reports for the address
        // preference.
        server = StubServer.start(serverData.getRoot(), 0);
        Globals.getPreferences(app).edit().putString("server.address",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort()).commit();
        compressed.mkdirs();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * With zip true the file is a valid one-entry archive; with false it is plain text under a
     * .zip name, which acts as a damaged archive.
     */
    private File log(String name, boolean zip, long age) throws IOException {
        File file = new File(compressed, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (zip) {
                ZipOutputStream zipOut = new ZipOutputStream(out);
                zipOut.putNextEntry(new ZipEntry(name.replace(".zip", "")));
                zipOut.write(("log of " + name).getBytes());
                zipOut.finish();
            } else {
                out.write("half a log".getBytes());
            }
        }
        // An age of one hour makes a zip due for sending; an age of 0 leaves it in place.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private ListenableWorker.Result send() {
        return TestWorkerBuilder.from(app, LogSenderWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    /**
     * The stub server files uploads under the terminal id followed by a logs folder.
     */
    private File received(String name) {
        return new File(server.getReceivedDir(), Globals.getTerminalId(app) + "/logs/" + name);
    }

    @Test
    public void dueZipsAreUploadedAndDeletedAndStrayFilesRemoved() throws IOException {
        File log = log("oblalix.2024-05-01.0.log.zip", true, HOUR);
        byte[] content = Files.readAllBytes(log.toPath());
        File exhibitions = log("exhibitions.2024-05-01.3.log.zip", true, HOUR);
        File damaged = log("exhibitions.2024-05-01.4.log.zip", false, HOUR);
        File fresh = log("oblalix.2024-05-02.0.log.zip", true, 0);
        File badName = log("dsplay.2024-05-01.0.log.zip", true, HOUR);
        // Expected outcome: the valid, due zips are uploaded and then deleted. The damaged one,
        // the oddly named one and the .tmp file are deleted without arriving at the server. The
        // fresh zip stays.
        File tmp = log("oblalix.2024-05-02.1.log.zip.tmp", false, 0);

        assertEquals(ListenableWorker.Result.success(), send());

        assertArrayEquals(content, Files.readAllBytes(received(log.getName()).toPath()));
        assertTrue(received(exhibitions.getName()).exists());
        assertFalse(received(damaged.getName()).exists());
        assertFalse(log.exists() || exhibitions.exists() || damaged.exists() || badName.exists() || tmp.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void failedUploadsAreKeptForARetry() throws IOException {
        File damaged = log("oblalix.2024-05-01.0.log.zip", false, HOUR);
        File good = log("oblalix.2024-05-01.1.log.zip", true, HOUR);

        // One failed upload turns the whole run into a retry, while the good file is still sent
        // and deleted and the damaged one is kept.
        assertEquals(ListenableWorker.Result.retry(), send());
        assertTrue(damaged.exists());
        assertFalse(good.exists());

        // With the server down every upload fails, so the result is retry again and the damaged
        // file is still kept.
        server.stop();
        assertEquals(ListenableWorker.Result.retry(), send());
        assertTrue(damaged.exists());
    }
}
