/*
 * Keeps OblaLixActivity on screen by running as a foreground service that regularly reads
 * AppState.inForeground and relaunches the activity when it is false. onCreate registers the
 * notification channel, then promotes the service to the foreground with its notification.
 * onStartCommand schedules the repeating check on the shared timer, and onDestroy cancels that
 * timer. Each check runs on the timer's thread and calls restartActivity when needed.
 */
package tv.oblalix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.core.app.NotificationCompat;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.R;

import unnamed.AppState;
import unnamed.Log;

public class WatchDogService extends Service {
    public static final Logger logger = LoggerFactory.getLogger(WatchDogService.class);
    public static boolean inForeground = false;
    /**
     * Tasks scheduled here run on the timer's single background thread; cancelling it in onDestroy
     * stops every scheduled check.
     */
    public Timer timer = new Timer();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Must run before startForeground, because on API 26+ the notification's channel id has to
     * name a registered channel.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "watchdog_channel",
                    "WatchDog",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    public final Notification buildNotification() {
        return new NotificationCompat.Builder(this, "watchdog_channel")
                .setContentTitle("OBLALIX WatchDog")
                .setContentText("Monitoring player persistence...")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.WHITE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        // The three-argument startForeground exists from API 29; API 34+ gets the special-use
        // type, while API 29–33 passes 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            startForeground(101, buildNotification(), type);
        } else {
            startForeground(101, buildNotification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info(logger, "Shutting down WatchDog Service...");
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // First check after 1 minute, then every 2 minutes
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.debug(logger, "WatchDog running... OBLALIX in foreground: %s", AppState.inForeground ? "TRUE" : "FALSE");

                if (!AppState.inForeground) {
                    restartActivity();
                }
            }
        }, 60000, 120000);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    public final void restartActivity() {
        Log.info(logger, "WatchDog detected background state. Forcing restart...");
        Intent restartIntent = new Intent(getApplicationContext(), OblaLixActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
        // existing OblaLixActivity by finishing activities above it.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks this launch as coming from the watchdog.
        restartIntent.putExtra("restarted", true);
        startActivity(restartIntent);
    }
}
