package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.errors.ErrorReporter;

/** Recovery (J11): a stuck region, an uncaught exception, low memory. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    private OblaLixActivity activity;
    private SharedPreferences recovery;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        activity.running = true;
        recovery = activity.getSharedPreferences(RecoveryPolicy.PREFS, Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager.ScheduledAlarm restartAlarm() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private void assertRestarted() {
        ShadowAlarmManager.ScheduledAlarm alarm = restartAlarm();
        assertNotNull("restart alarm", alarm);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OblaLixActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("restarted", false));
        assertTrue(activity.isFinishing());
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void stuckRegionIsReloadedThenTheAppRestarts() {
        activity.statusMonitor.updateStatus(3, "playing", null, false, 10_000L);
        idle(10_000L + Watchdog.GRACE_MS - 1_000L);
        activity.statusMonitor.updateStatus(3, "finished");
        idle(Watchdog.GRACE_MS - 1_000L);
        assertNull("a region that reports in time is not stuck", recovery.getString("stuck.step", null));

        idle(2_000L);
        assertEquals("RELOAD", recovery.getString("stuck.step", null));
        assertNull(restartAlarm());

        recovery.edit().putLong("stuck.at", System.currentTimeMillis() - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        activity.statusMonitor.updateStatus(3, "loading");
        idle(Watchdog.GRACE_MS + 1_000L);
        assertEquals("RESTART", recovery.getString("stuck.step", null));
        assertRestarted();
    }

    @Test
    public void clearedRegionIsNotWatched() {
        activity.statusMonitor.updateStatus(3, "loading");
        activity.statusMonitor.clear(3);
        idle(Watchdog.GRACE_MS + 1_000L);
        assertNull(recovery.getString("stuck.step", null));
    }

    @Test
    public void uncaughtExceptionIsRecordedAndRestartsTheApp() {
        new CrashHandler(activity).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertNotNull(BlackScreenOverlay.crashStore.loadCrashState(activity));
        assertEquals(1, ErrorReporter.pending().size());
        assertRestarted();
    }

    @Test
    public void lowMemoryTrimRestartsWhenEnabled() {
        Descriptor terminal = new Descriptor();
        activity.setTerminal(terminal);
        activity.restarter = new AppRestarter(activity);
        activity.onTrimMemory(15);
        assertNull("restart on low memory disabled", restartAlarm());

        terminal.setRestartOnLowMemory(true);
        activity.onTrimMemory(15);
        assertRestarted();
    }

    @Test
    public void stepsEscalateWithinTheWindowAfterTheCooldown() {
        RecoveryPolicy policy = new RecoveryPolicy(activity);
        EnumSet<Recovery.Step> all = EnumSet.allOf(Recovery.Step.class);
        assertEquals(Recovery.Step.RELOAD, policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "1"));
        assertNull("in the cooldown", policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "2"));

        long now = System.currentTimeMillis();
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        assertEquals(Recovery.Step.RESTART, policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "3"));
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        assertEquals("REBOOT not allowed", Recovery.Step.RESTART, policy.nextStep("stuck",
                EnumSet.of(Recovery.Step.RELOAD, Recovery.Step.RESTART), Recovery.Step.RELOAD, true, "4"));
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        assertEquals(Recovery.Step.REBOOT, policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "5"));

        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.WINDOW_MS).commit();
        assertEquals("after the window", Recovery.Step.RELOAD,
                policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "6"));

        assertFalse("first low-memory restart", policy.shouldReboot("low-memory"));
        assertTrue("again within the window", policy.shouldReboot("low-memory"));
    }
}
