package tv.oblalix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.StubServer;
import tv.oblalix.service.BackgroundAudioService;
import unnamed.Globals;
import unnamed.ScreenRegionPlayersTest;

/**
 * The start command (README): starts the stub server on this machine with the data folder -Dstart.data, points
 * the `server.address` setting at it, launches OblaLixActivity as the launcher does and lets its main looper and
 * background threads run for -Dstart.seconds, printing the log and writing a PNG of the window at each second
 * listed in -Dstart.shots (and at the end) into -Dstart.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = ScreenRegionPlayersTest.VisualizerRanges.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File data = new File(System.getProperty("start.data", "stubs/data"));
        File out = new File(System.getProperty("start.out", "target/start"));
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "30"));
        String shots = "," + System.getProperty("start.shots", "") + ",";
        out.mkdirs();
        StubServer server = StubServer.start(data, 0);
        System.out.println("stub server on 127.0.0.1:" + server.getPort() + ", data " + data.getAbsolutePath());
        Globals.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server.address", "http://127.0.0.1:" + server.getPort()).putBoolean("server.secure.20220917", true)
                .putString("terminal.id", System.getProperty("start.terminal", "demo")).commit();
        // Android creates the manifest's content providers when the process starts; Robolectric leaves that to us
        Robolectric.setupContentProvider(InitializationProvider.class, "tv.oblalix.androidx-startup");
        // and it binds services by creating them: Robolectric hands bindService the binder given here
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(null));
        // the host decodes no media: each plays for 8 s; the person at the screen allows recording for the visualizer
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), OblaLixActivity.class.getName());
        ActivityController<OblaLixActivity> controller = Robolectric.buildActivity(OblaLixActivity.class, launcher);
        controller.setup().windowFocusChanged(true); // Android gives the window on screen the focus
        for (int tick = 1; tick <= seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tick % 10 == 0 && (shots.contains("," + tick / 10 + ",") || tick == seconds * 10)) {
                screenshot(controller.get().getWindow().getDecorView(), new File(out, "screen-" + tick / 10 + "s.png"));
            }
        }
        System.out.println("server received: " + server.getReceivedDir().getAbsolutePath());
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
