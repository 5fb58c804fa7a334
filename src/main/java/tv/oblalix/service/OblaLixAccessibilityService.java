/*
 * Watches window-state changes and relaunches OblaLixActivity when the window in front belongs to
 * another package. It also launches the activity once, five seconds after the service connects.
 * The manual-exit pause depends on a "last_manual_exit" timestamp in the Globals preferences,
 * which this class only reads.
 */
package tv.oblalix.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

import unnamed.Globals;

/**
 * Brings OblaLixActivity back whenever another app's window takes over. It skips Settings and the
 * minute after a manual exit.
 */
public class OblaLixAccessibilityService extends AccessibilityService {
    public static final Logger logger = LoggerFactory.getLogger(OblaLixAccessibilityService.class);

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A null package name becomes empty and is ignored, as are this app's own windows, so
            // the activity's own changes never trigger a relaunch.
            String packageName = event.getPackageName() != null ? event.getPackageName().toString() : "";
            
            if (!packageName.isEmpty() && !packageName.equals(getPackageName())) {
                // This is a substring test, so any package whose name contains that text is
                // skipped as well.
                if (packageName.contains("com.android.settings")) {
                    logger.debug("In Settings. Guardian sleeping...");
                    return;
                }
                
                SharedPreferences prefs = Globals.getPreferences(this);
                // Defaults to 0 when never written, so the check below passes. With an exit at
                // time T, an event at T+30,000 ms is skipped and one at T+61,000 ms relaunches. A
                // clock set back also yields a difference under 60,000 and skips.
                long lastManualExit = prefs.getLong("last_manual_exit", 0);
                if (System.currentTimeMillis() - lastManualExit < 60000) {
                    logger.debug("Manual exit detected. Guardian waiting...");
                    return;
                }
                
                logger.debug("Window changed to: " + packageName + ". Ensuring OBLALIX is active.");
                launchOblaLixActivity();
            }
        }
    }

    /**
     * Launch failures are logged and swallowed, so neither the event callback nor the delayed
     * launch throws.
     */
    public final void launchOblaLixActivity() {
        try {
            Intent intent = new Intent(this, OblaLixActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing OblaLixActivity instead of stacking a
            // new one. NEW_TASK is required from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            logger.error("Error launching OblaLixActivity from Accessibility Service", e);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        logger.info("OblaLixAccessibilityService connected. Waiting 5s before initial launch...");
        
        // Handler() uses the calling thread's looper. After five seconds it launches the activity
        // whatever window is then in front, with no Settings or manual-exit check.
        new Handler().postDelayed(() -> launchOblaLixActivity(), 5000);
    }
}
