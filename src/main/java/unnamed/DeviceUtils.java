package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;

import tv.oblalix.OblaLixActivity;

/**
 * Device state seen by the receivers, and the launch of the player from outside the activity.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isUserUnlocked(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked();
    }

    /** Starts the activity in a new task; a start the system refuses is left to the keeper alarm. */
    public static void launchAtBoot(Context context) {
        Intent intent = new Intent(context, OblaLixActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
