package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides the recovery step for a problem. The last step taken for each reason is kept in the
 * preferences, so a problem that comes back within the escalation window (across restarts) gets the
 * next harder step; a step taken less than the cooldown ago is not repeated.
 */
public final class RecoveryPolicy {
    private static final Logger LOG = LoggerFactory.getLogger(RecoveryPolicy.class);
    static final String PREFS = "recovery";
    static final long COOLDOWN_MS = 30_000L;
    static final long WINDOW_MS = 30 * 60_000L;

    private final SharedPreferences prefs;

    public RecoveryPolicy(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The step to take now for {@code reason}, or null while the last step is still in its cooldown.
     * Starts at {@code first}; with {@code escalate} a repeat within the window moves to the next
     * allowed step, staying at the hardest one.
     */
    public Recovery.Step nextStep(String reason, Set<Recovery.Step> allowed, Recovery.Step first,
                                  boolean escalate, String description) {
        long now = System.currentTimeMillis();
        Recovery.Step last = lastStep(reason);
        long lastAt = prefs.getLong(reason + ".at", 0L);
        long since = now - lastAt;
        Recovery.Step step = first;
        if (last != null && since >= 0 && since < COOLDOWN_MS) {
            Log.info(LOG, "Recovery for %s skipped: %s taken %d ms ago (%s)", reason, last, since, description);
            return null;
        }
        if (escalate && last != null && since >= 0 && since < WINDOW_MS) {
            step = last;
            for (Recovery.Step candidate : Recovery.Step.values()) {
                if (candidate.compareTo(last) > 0 && allowed.contains(candidate)) {
                    step = candidate;
                    break;
                }
            }
        }
        if (!allowed.contains(step)) {
            return null;
        }
        prefs.edit().putString(reason + ".step", step.name()).putLong(reason + ".at", now)
                .putString(reason + ".description", description).commit();
        Log.warn(LOG, "Recovery for %s: %s (%s)", reason, step, description);
        return step;
    }

    /**
     * True when the app was already restarted for {@code reason} within the window: then rebooting
     * is the next step. Each call counts as one restart for the reason.
     */
    public boolean shouldReboot(String reason) {
        long now = System.currentTimeMillis();
        long lastAt = prefs.getLong(reason + ".at", 0L);
        boolean repeated = lastStep(reason) != null && now - lastAt >= 0 && now - lastAt < WINDOW_MS;
        Recovery.Step step = repeated ? Recovery.Step.REBOOT : Recovery.Step.RESTART;
        prefs.edit().putString(reason + ".step", step.name()).putLong(reason + ".at", now).commit();
        return repeated;
    }

    private Recovery.Step lastStep(String reason) {
        String name = prefs.getString(reason + ".step", null);
        if (name == null) {
            return null;
        }
        try {
            return Recovery.Step.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
