package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The activity's screen as a JPEG image, drawn on the UI thread. */
public final class ScreenCapture {

    public static final Logger LOG = LoggerFactory.getLogger(ScreenCapture.class);

    private ScreenCapture() {
    }

    public static String getFormat() {
        return "jpeg";
    }

    /** The image, or null when the screen has no size yet or drawing fails within ten seconds. */
    public static byte[] capture(Activity activity) {
        FutureTask<byte[]> task = new FutureTask<>(() -> draw(activity.getWindow().getDecorView().getRootView()));
        activity.runOnUiThread(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error capturing the screen", e);
            return null;
        }
    }

    private static byte[] draw(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
