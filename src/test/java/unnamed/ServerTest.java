/*
 * Runs the terminal update, pairing and sync jobs against a StubServer. Each test starts the stub
 * on a free loopback port in its own temporary folder and points the app's server address
 * preference at it. The serve helper writes a descriptor where the stub reads it for this
 * terminal, so a test can change what the server answers between calls. Under Robolectric, tasks
 * posted to the main looper wait until that looper is idled, so waitFor idles it while polling a
 * condition that the callbacks set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The rules under the server jobs, against the stub server: terminal update, pairing, sync. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StubServer server;
    private File data;
    private String terminalId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = folder.newFolder("server");
        server = StubServer.start(data, 0);
        // Port 0 lets the stub pick a free port, so the address is built from getPort. commit
        // writes synchronously, so the jobs see the address on their first request.
        Globals.getPreferences(context).edit().putString("server.address", "http://127.0.0.1:" + server.getPort())
                .commit();
        // The id names the folder that serve writes to. The stub looks up
        // terminals/<id>/descriptor.json from the id in the request path.
        terminalId = Globals.getTerminalId(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String json) throws Exception {
        // Overwriting descriptor.json changes what GET descriptor returns. It also makes GET
        // pairing report paired, because the stub only checks that this file exists.
        File dir = new File(data, "terminals/" + terminalId);
        dir.mkdirs();
        Files.write(new File(dir, "descriptor.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String descriptor(String name, boolean active) {
        // Later assertions compare the saved file byte for byte with this string, so the updater
        // must store the body exactly as served.
        return "{\"descriptorVersion\":\"1.0.0\",\"id\":\"P-1\",\"name\":\"" + name + "\",\"active\":" + active
                + ",\"channel\":{\"id\":1,\"name\":\"c\",\"width\":1920,\"height\":1080,\"regions\":[]}}";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, so about ten seconds pass before the final
        // assertion fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void updateSavesTheServedDescriptorWithBackupAndTellsListeners() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        TerminalEvents.Listener listener = updates::incrementAndGet;
        TerminalEvents.getInstance().register(listener);
        try {
            TerminalUpdater updater = new TerminalUpdater(Descriptor::new);
            // Before anything is served the stub answers 404, and update reports false instead of
            // throwing.
            assertFalse("an unknown terminal gets nothing", updater.update(context));

            serve(descriptor("first", true));
            updater.requestUpdate(context);
            // requestUpdate returns before the work is done, so the listener count is the signal
            // that the file was written.
            waitFor(() -> updates.get() == 1);
            File file = new File(Globals.getDescriptorPath());
            assertEquals(descriptor("first", true), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertTrue(DescriptorFormat.isCurrent(Globals.getPreferences(context).getInt(DescriptorFormat.PREFERENCE, 0)));

            assertFalse("an unchanged descriptor is not saved again", updater.update(context));

            serve(descriptor("second", true));
            RemoteCommands.register(context, () -> updater.requestUpdate(context));
            // This time the update comes through the broadcast that RemoteCommands registers for.
            // The earlier file must end up in the .backup copy beside the descriptor.
            context.sendBroadcast(new Intent(RemoteCommands.updateAction(context)));
            waitFor(() -> updates.get() == 2);
            assertEquals(descriptor("first", true),
                    new String(Files.readAllBytes(new File(file.getPath() + ".backup").toPath()), StandardCharsets.UTF_8));
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("second"));

            // A descriptor with version 0.9 and no other fields must make update throw and leave
            // the saved second descriptor in place.
            serve("{\"descriptorVersion\":\"0.9\"}");
            assertThrowsOnUpdate(updater);
            assertTrue("a bad descriptor is not saved",
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("second"));
        } finally {
            // TerminalEvents is one shared instance, so the listener is removed even when an
            // assertion fails.
            TerminalEvents.getInstance().unregister(listener);
        }
    }

    /**
     * Any exception from update counts as the expected rejection. The AssertionError is raised
     * after the try, so the catch cannot swallow it.
     */
    private void assertThrowsOnUpdate(TerminalUpdater updater) {
        try {
            updater.update(context);
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("a bad descriptor was accepted");
    }

    @Test
    public void pairingTellsPendingOnceThenPairedOnceTheServerKnowsTheTerminal() throws Exception {
        Descriptor terminal = new Descriptor();
        AtomicInteger pending = new AtomicInteger();
        AtomicInteger paired = new AtomicInteger();
        // The supplier hands the task this same object on every tick, so setActive below changes
        // what later ticks see.
        PairingTask task = new PairingTask(context, () -> terminal, pending::incrementAndGet, paired::incrementAndGet);

        task.tick();
        task.tick();
        assertEquals(1, pending.get());
        assertEquals(0, paired.get());

        serve(descriptor("paired", true));
        task.tick();
        // After serve, GET pairing says paired, so the next tick fires the paired callback exactly
        // once.
        assertEquals(1, paired.get());

        terminal.setActive(true);
        task.tick();
        assertEquals("an activated terminal asks no more", 1, paired.get());
    }

    @Test
    public void syncIsUpToDateOnlyWhileConnectedSinceTheLastUpdate() throws Exception {
        AtomicInteger updateRequests = new AtomicInteger();
        TerminalSync sync = new TerminalSync(context, new SyncCallbacks() {
            @Override
            public String getClientVersion() {
                return "test";
            }

            @Override
            public byte[] captureScreen() {
                return null;
            }

            @Override
            public void onStatusRequested() {}

            @Override
            public void onUpdateRequested() {
                updateRequests.incrementAndGet();
            }
        });
        // Taken one second before start, so any connection made by start is later than this time.
        long before = System.currentTimeMillis() - 1000L;
        sync.start();
        try {
            // The stub hands this queued update to the terminal's GET sync long poll, which should
            // end in onUpdateRequested.
            server.request(terminalId, "update");
            waitFor(() -> updateRequests.get() == 1);
            assertEquals(TerminalSync.CONNECTED, sync.getConnectionState());
            long now = System.currentTimeMillis();
            // The checks treat the arguments as the last update time, the current time and the
            // largest allowed age. A gap of 120000 ms exceeds 60000 ms, and a last update from
            // before the connection fails too.
            assertTrue(sync.isUpToDate(now, now, 60000L));
            assertFalse("connected after the last update", sync.isUpToDate(before, now, 60000L));
            assertFalse("the last update is too old", sync.isUpToDate(now, now + 120000L, 60000L));
            assertTrue(ServerClock.INSTANCE.isSynchronized());
        } finally {
            sync.stop();
        }
        long now = System.currentTimeMillis();
        // Once stopped the sync is no longer connected, so even an update made this instant is not
        // up to date.
        assertFalse(sync.isUpToDate(now, now, 60000L));
    }
}
