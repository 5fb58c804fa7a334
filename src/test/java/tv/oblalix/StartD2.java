package tv.oblalix;

import static org.robolectric.Shadows.shadowOf;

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

import stub.StubServer;
import tv.oblalix.service.BackgroundAudioService;
import unnamed.Globals;

/**
 * The start command (README): starts the stub server on this machine with the data folder -Dstart.data, points
 * the `server.address` setting at it, launches OblaLixActivity as the launcher does and lets its main looper and
 * background threads run for -Dstart.seconds, printing the log and writing a PNG of the window at each second
 * listed in -Dstart.shots (and at the end) into -Dstart.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = unnamed.ScreenRegionPlayersTest.VisualizerRanges.class)
public class StartD2 {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File data = new File(System.getProperty("start.data", "stubs/data"));
        File out = new File(System.getProperty("start.out", "target/start"));
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "30"));
        String shots = "," + System.getProperty("start.shots", "") + ",";
        out.mkdirs();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(8000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), OblaLixActivity.class.getName());
        ActivityController<OblaLixActivity> controller = Robolectric.buildActivity(OblaLixActivity.class, launcher);
        controller.setup();
        for (int tick = 1; tick <= seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tick % 10 == 0 && (shots.contains("," + tick / 10 + ",") || tick == seconds * 10)) {
                screenshot(controller.get().getWindow().getDecorView(), new File(out, "screen-" + tick / 10 + "s.png"));
            }
        }
        OblaLixActivity a = controller.get();
        System.out.println("DUMP focus=" + a.hasWindowFocus() + " overlay=" + a.statusMonitor.isOverlayShown());
        for (unnamed.ScreenRegion r : a.regions.values()) {
            View v = r.getView();
            StringBuilder b = new StringBuilder("DUMP region " + r.getName() + " x=" + v.getX() + " y=" + v.getY() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + ":");
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                b.append(" ").append(c.getClass().getSimpleName()).append("[").append(c.getWidth()).append("x").append(c.getHeight()).append(" vis=").append(c.getVisibility()).append(" a=").append(c.getAlpha()).append("]");
            }
            System.out.println(b);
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
