package unnamed;

import android.content.Context;
import android.provider.Settings;

/** Identifies the current boot of the device, so that a prompt is shown once a boot. */
public final class BootInfo {
    private BootInfo() {
    }

    public static String getBootId(Context context) {
        int count = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (count >= 0) {
            return "boot-" + count;
        }
        long bootTime = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();
        return "boot-at-" + bootTime / 60000L;
    }
}
