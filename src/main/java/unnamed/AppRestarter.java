/*
 * Restarts the app in three steps. It sets an alarm that relaunches the activity with the extra
 * restarted=true two seconds later, finishes the activity's task when given an activity, then
 * kills its own process. The alarm must be set before the kill, because nothing runs after
 * killProcess.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/**
 * Restarts the app: an alarm launches the activity again (marked "restarted") a moment later, then
 * the activity is finished and the process ends.
 */
public final class AppRestarter {
    private static final Logger LOG = LoggerFactory.getLogger(AppRestarter.class);
    /**
     * Gives the old process time to die before the alarm starts the activity.
     */
    static final long RESTART_DELAY_MS = 2000L;

    private final Context context;

    public AppRestarter(Context context) {
        this.context = context;
    }

    public void restart() {
        Log.warn(LOG, "Restarting the app");
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, OblaLixActivity.class).putExtra("restarted", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(app, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake a sleeping device; it goes off at the next wake.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, pending);
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}
