/*
 * Exercises the watchdog and accessibility services through Robolectric. The watchdog is started
 * via AppState and then built from the recorded start intent. Its periodic check is captured by
 * swapping its timer for one that only stores the task, so the test can run the check by hand. The
 * accessibility service is fed synthetic window-change events, and the AppState flags and the
 * last_manual_exit preference decide whether the player is brought back.
 */
package tv.oblalix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.oblalix.OblaLixActivity;
import unnamed.AppState;
import unnamed.Globals;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void watchdogPostsItsNotificationAndRestartsThePlayerInTheBackground() {
        // The delay argument is not checked here; the test only expects a start of
        // WatchDogService.
        AppState.startWatchdog(app, 180_000L);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WatchDogService.class.getName(), started.getComponent().getClassName());

        WatchDogService service = Robolectric.buildService(WatchDogService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("OBLALIX WatchDog", notification.extras.getString(Notification.EXTRA_TITLE));

        TimerTask[] check = new TimerTask[1];
        // Replacing the timer before onStartCommand stores the check instead of scheduling it, so
        // nothing runs on a background thread; check[0] is set only if onStartCommand uses this
        // three-argument schedule.
        service.timer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay, long period) {
                check[0] = task;
            }
        };
        service.onStartCommand(started, 0, 1);

        // With the app in the foreground the check must start nothing; in the background it must
        // restart the player with the restarted extra set to true.
        AppState.inForeground = true;
        check[0].run();
        assertNull(nextStarted());

        AppState.inForeground = false;
        check[0].run();
        Intent restart = nextStarted();
        assertEquals(OblaLixActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("restarted", false));
    }

    /**
     * Only the package name is set on the event, since that is all the guardian tests vary.
     */
    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    @Test
    public void guardianBringsThePlayerBackExceptInSettingsOrAfterAManualExit() {
        OblaLixAccessibilityService service = Robolectric.setupService(OblaLixAccessibilityService.class);

        // Neither the settings window nor the app's own window should trigger a start.
        service.onAccessibilityEvent(windowOf("com.android.settings"));
        service.onAccessibilityEvent(windowOf(app.getPackageName()));
        assertNull(nextStarted());

        service.onAccessibilityEvent(windowOf("com.example.launcher"));
        Intent started = nextStarted();
        assertEquals(OblaLixActivity.class.getName(), started.getComponent().getClassName());

        // A manual exit stamped just now must suppress the restart that a launcher window
        // triggered a moment before.
        Globals.getPreferences(app).edit().putLong("last_manual_exit", System.currentTimeMillis()).apply();
        service.onAccessibilityEvent(windowOf("com.example.launcher"));
        assertNull(nextStarted());
    }
}
