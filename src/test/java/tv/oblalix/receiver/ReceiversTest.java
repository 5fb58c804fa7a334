/*
 * Checks the three broadcast receivers by calling onReceive directly on the Robolectric
 * application and then reading back what was recorded: which activity was started and which alarm
 * was scheduled. Each test expects OblaLixActivity as the started component, and expects no start
 * at all where a receiver must stay quiet.
 */
package tv.oblalix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import tv.oblalix.OblaLixActivity;
import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next recorded activity start, so each call consumes one intent; null means no start
     * was recorded since the previous pop.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Only the target class is compared, not flags or extras, so a receiver may add either without
     * breaking these tests.
     */
    private static void assertStartsPlayer(Intent started) {
        assertNotNull(started);
        assertEquals(OblaLixActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootSchedulesTheKeeperAlarmAndStartsThePlayer() {
        new StartOnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertStartsPlayer(nextStarted());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The keeper alarm is expected exactly 180 000 ms (three minutes) after the current
        // elapsed time; Robolectric's clock does not move on its own during the test, so exact
        // equality holds.
        assertEquals(SystemClock.elapsedRealtime() + 180_000L, alarm.getTriggerAtMs());
        assertEquals(KeeperReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void keeperAlarmBringsThePlayerBackOnlyWhenItIsNotAlive() throws Exception {
        // activityAlive is a static flag shared with other tests; this test sets it both ways and
        // leaves it false.
        AppState.activityAlive = true;
        new KeeperReceiver().onReceive(app, new Intent());
        assertNull(nextStarted());

        AppState.activityAlive = false;
        new KeeperReceiver().onReceive(app, new Intent());
        assertStartsPlayer(nextStarted());
    }

    @Test
    public void updateRestartsThePlayerOnlyForItsOwnPackage() {
        // Only the package part of the data URI differs between the two calls, so the receiver
        // must decide on that alone.
        new OnUpdateReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(nextStarted());

        new OnUpdateReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:tv.oblalix")));
        assertStartsPlayer(nextStarted());
    }
}
