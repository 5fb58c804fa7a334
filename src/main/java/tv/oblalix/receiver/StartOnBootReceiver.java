/*
 * On each broadcast, sends a boot-receiver telemetry event with the action, SDK level, device
 * maker and model, uptime and the user-unlocked state. It then logs, schedules a Keeper restart
 * three minutes later and launches the app through DeviceUtils.
 */
package tv.oblalix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.DeviceUtils;
import unnamed.Keeper;
import unnamed.Log;
import unnamed.NodePair;
import unnamed.Telemetry;

public class StartOnBootReceiver extends BroadcastReceiver {
    public static final Logger logger = LoggerFactory.getLogger(StartOnBootReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is tolerated here: the action becomes null and is still reported in the
        // event.
        String action = intent == null ? null : intent.getAction();
        Telemetry.sendEvent(
            "boot-receiver",
            new NodePair("action", action),
            new NodePair("sdk", Build.VERSION.SDK_INT),
            new NodePair("device", (Build.MANUFACTURER + "/" + Build.MODEL).replace(' ', '_')),
            new NodePair("uptimeMs", SystemClock.elapsedRealtime()),
            new NodePair("userUnlocked", DeviceUtils.isUserUnlocked(context))
        );
        
        Log.info(logger, "BOOT_COMPLETED received (%s). starting OBLALIX...", intent);
        // 180,000 ms is three minutes. The restart is scheduled before launchAtBoot, so it is
        // already queued if that call throws.
        Keeper.scheduleRestart(context, 180_000L);
        DeviceUtils.launchAtBoot(context);
    }
}
