package tv.oblalix;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

/** Base of the player's activity: runs work on the UI thread, now or after a delay. */
public class BaseActivity extends ComponentActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void runOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
