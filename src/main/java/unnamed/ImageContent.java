package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import tv.oblalix.OblaLixActivity;

/** Shows a picture (a file, or an app asset as file:///android_asset/...) for the media's duration. */
public class ImageContent extends PlayerBase {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String FILE_PREFIX = "file://";

    private final String url;

    public ImageContent(MediaContent content, String url) {
        super(new EmptyPlayer(), content);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public TaskBase createTask(TaskBase.PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int id) {
        return new ImageTask(this, listener, activity, region, id);
    }

    Bitmap decode(Context context) throws IOException {
        Bitmap bitmap;
        if (url.startsWith(ASSET_PREFIX)) {
            try (InputStream in = context.getAssets().open(url.substring(ASSET_PREFIX.length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } else {
            bitmap = BitmapFactory.decodeFile(url.startsWith(FILE_PREFIX) ? url.substring(FILE_PREFIX.length()) : url);
        }
        if (bitmap == null) {
            throw new IOException("not a picture: " + url);
        }
        return bitmap;
    }

    /** One showing of the picture. */
    static class ImageTask extends TaskBase {
        private volatile Bitmap bitmap;
        private ImageView view;

        ImageTask(ImageContent player, PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int index) {
            super(player, listener, activity, region, index);
        }

        @Override
        public void setUpPlayer() throws IOException {
            bitmap = ((ImageContent) player).decode(activity);
        }

        @Override
        public void startPlayback() {
            view = new ImageView(activity);
            view.setId(region.nextFirstViewId());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageBitmap(bitmap);
            showInRegion(view);
        }

        @Override
        public void release(boolean animate) {
            super.release(animate);
            removeFromRegion(view, animate);
            view = null;
        }
    }
}
