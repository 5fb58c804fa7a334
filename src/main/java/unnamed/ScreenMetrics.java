package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/** The size of the screen in pixels, as it is turned now. */
public final class ScreenMetrics {

    private ScreenMetrics() {
    }

    public static Size getSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /** A width and a height in pixels. */
    public static final class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
