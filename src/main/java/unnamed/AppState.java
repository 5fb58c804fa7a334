package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tv.oblalix.service.WatchDogService;

/** Process-wide state of the player's activity, and the watchdog service that keeps it in front. */
public final class AppState {
    public static volatile boolean activityAlive;
    public static volatile boolean inForeground;

    private AppState() {
    }

    /** Starts the watchdog service and schedules the keeper to bring the app back after {@code keeperDelayMs}. */
    public static void startWatchdog(Context context, long keeperDelayMs) {
        Intent intent = new Intent(context, WatchDogService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        Keeper.scheduleRestart(context, keeperDelayMs);
    }

    public static void stopWatchdog(Context context) {
        context.stopService(new Intent(context, WatchDogService.class));
    }
}
