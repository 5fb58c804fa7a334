/*
 * Checks the recovery rules on an activity that is built but never created, with running forced
 * true. The watchdog test drives statusMonitor on the main looper's clock. The escalation test
 * calls RecoveryPolicy directly and moves the step time stored in its shared preferences back to
 * simulate elapsed time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.oblalix.OblaLixActivity;

/** Recovery rules: the watchdog of a cleared region, the escalation of the steps. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    private OblaLixActivity activity;
    private SharedPreferences recovery;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        // Set by hand, since the activity never goes through its lifecycle.
        activity.running = true;
        recovery = activity.getSharedPreferences(RecoveryPolicy.PREFS, Context.MODE_PRIVATE);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void regionThatReportsInTimeOrIsClearedIsNotStuck() {
        activity.statusMonitor.updateStatus(3, "playing", null, false, 10_000L);
        // The item promised 10000 ms, and its finished report comes 1000 ms before 10000 +
        // GRACE_MS, so no step is recorded, nor after another GRACE_MS - 1000.
        idle(10_000L + Watchdog.GRACE_MS - 1_000L);
        activity.statusMonitor.updateStatus(3, "finished");
        idle(Watchdog.GRACE_MS - 1_000L);
        assertNull(recovery.getString("stuck.step", null));

        // A cleared region is forgotten: a full grace afterwards still records no step.
        activity.statusMonitor.clear(3);
        idle(Watchdog.GRACE_MS);
        assertNull(recovery.getString("stuck.step", null));
    }

    @Test
    public void stepsEscalateWithinTheWindowAfterTheCooldown() {
        RecoveryPolicy policy = new RecoveryPolicy(activity);
        EnumSet<Recovery.Step> all = EnumSet.allOf(Recovery.Step.class);
        // The first stall yields RELOAD, and a second one straight after yields null because the
        // cooldown has not passed.
        assertEquals(Recovery.Step.RELOAD, policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "1"));
        assertNull("in the cooldown", policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "2"));

        long now = System.currentTimeMillis();
        // Each move of stuck.at back by two cooldowns lets the next call climb one step: RESTART,
        // then RESTART again when REBOOT is left out of the allowed set, then REBOOT.
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        assertEquals(Recovery.Step.RESTART, policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "3"));
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        assertEquals("REBOOT not allowed", Recovery.Step.RESTART, policy.nextStep("stuck",
                EnumSet.of(Recovery.Step.RELOAD, Recovery.Step.RESTART), Recovery.Step.RELOAD, true, "4"));
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.COOLDOWN_MS).commit();
        assertEquals(Recovery.Step.REBOOT, policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "5"));

        // A stuck.at older than the window resets the escalation to its first step.
        recovery.edit().putLong("stuck.at", now - 2 * RecoveryPolicy.WINDOW_MS).commit();
        assertEquals("after the window", Recovery.Step.RELOAD,
                policy.nextStep("stuck", all, Recovery.Step.RELOAD, true, "6"));

        // The first low-memory restart does not ask for a reboot; a second one within the window
        // does.
        assertFalse("first low-memory restart", policy.shouldReboot("low-memory"));
        assertTrue("again within the window", policy.shouldReboot("low-memory"));
    }
}
