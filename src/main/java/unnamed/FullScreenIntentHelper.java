package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** The full-screen-intent permission (Android 14+), which lets the watchdog bring the player back. */
public final class FullScreenIntentHelper {
    private FullScreenIntentHelper() {
    }

    /**
     * Asks only on Android 14+, where the player is neither the launcher nor the home app, may not draw over
     * other apps, may not use full-screen intents yet, and was not asked since the last boot.
     */
    public static boolean shouldAsk(int sdkInt, boolean defaultLauncher, boolean homeRoleHeld, boolean canDrawOverlays,
            boolean canUseFullScreenIntent, boolean askedThisBoot) {
        return sdkInt >= 34 && !defaultLauncher && !homeRoleHeld && !canDrawOverlays && !canUseFullScreenIntent
                && !askedThisBoot;
    }

    public static boolean canUse(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 34) {
            return true;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    public static void request(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
