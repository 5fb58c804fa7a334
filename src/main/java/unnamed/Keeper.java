package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.receiver.KeeperReceiver;

/**
 * Keeps the player running: a restart alarm fires KeeperReceiver, which relaunches the activity
 * when it is not alive.
 */
public final class Keeper {
    public static final Keeper INSTANCE = new Keeper();
    public static final Logger LOG = LoggerFactory.getLogger(Keeper.class);

    private Keeper() {
    }

    public void ensureRunning(Context context) {
        if (AppState.activityAlive) {
            Log.debug(LOG, "OBLALIX is running");
            return;
        }
        Log.info(LOG, "OBLALIX is not running. Starting it...");
        DeviceUtils.launchAtBoot(context);
    }

    public static void scheduleRestart(Context context, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, KeeperReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, intent);
    }
}
