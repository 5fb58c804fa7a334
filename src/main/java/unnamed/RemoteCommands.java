package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Remote commands sent to the device as a broadcast (e.g. `adb shell am broadcast -a <package>.UPDATE`). */
public final class RemoteCommands {

    private static BroadcastReceiver receiver;
    private static Context registeredWith;

    private RemoteCommands() {
    }

    public static String updateAction(Context context) {
        return context.getPackageName() + ".UPDATE";
    }

    /** Runs onUpdate for each update command; a new registration replaces the previous one. */
    public static synchronized void register(Context context, Runnable onUpdate) {
        Context app = context.getApplicationContext();
        if (receiver != null) {
            try {
                registeredWith.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // registered with an application that is gone
            }
        }
        registeredWith = app;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onUpdate.run();
            }
        };
        IntentFilter filter = new IntentFilter(updateAction(app));
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }
}
