package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;

/** Paints a view's background: a colour ("#rrggbb") or an image (asset url, file url or path) scaled to the size. */
public final class BackgroundPainter {
    public static final Logger LOG = LoggerFactory.getLogger(BackgroundPainter.class);
    public static final String ASSET_PREFIX = "file:///android_asset/";

    private BackgroundPainter() {
    }

    public static void paint(Context context, View view, String background, int width, int height) {
        if (background == null || background.trim().isEmpty()) {
            view.setBackgroundColor(Color.BLACK);
            return;
        }
        String value = background.trim();
        try {
            if (value.startsWith("#")) {
                view.setBackgroundColor(Color.parseColor(value));
                return;
            }
            Bitmap bitmap;
            if (value.startsWith(ASSET_PREFIX)) {
                try (InputStream in = context.getAssets().open(value.substring(ASSET_PREFIX.length()))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(value.startsWith("file://") ? value.substring(7) : value);
            }
            if (bitmap == null) {
                throw new IllegalArgumentException("not an image: " + value);
            }
            if (width > 0 && height > 0) {
                // Stretches to exactly width by height without keeping the aspect ratio, with
                // filtering on.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        } catch (Exception e) {
            Log.errorWithCauseFormatted(LOG, "Error painting background %s", e, value);
            view.setBackgroundColor(Color.BLACK);
        }
    }
}
