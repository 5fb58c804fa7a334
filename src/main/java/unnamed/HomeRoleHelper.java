package unnamed;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.os.Build;

/** The home role (Android 10+): whether the player holds it, and the system prompt to take it. */
public final class HomeRoleHelper {
    public static final int REQUEST_CODE = 7;

    private HomeRoleHelper() {
    }

    public static boolean isHeld(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return LauncherHelper.isDefaultLauncher(context);
        }
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        return roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                && roleManager.isRoleHeld(RoleManager.ROLE_HOME);
    }

    public static void request(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        RoleManager roleManager = activity.getSystemService(RoleManager.class);
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
            activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_CODE);
        }
    }
}
