package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** Whether the player is the device's default launcher (home app). */
public final class LauncherHelper {
    private static volatile String packageName;

    private LauncherHelper() {
    }

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static boolean isDefaultLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        String own = packageName != null ? packageName : context.getPackageName();
        return info != null && info.activityInfo != null && own.equals(info.activityInfo.packageName);
    }
}
