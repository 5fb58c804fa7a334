package unnamed;

import android.os.Build;

/** What the player says about itself to the server. */
public final class AppInfo {

    /** Set with the version name by AppConfig.init. */
    public static volatile String userAgent = "OblaLix (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

    private AppInfo() {
    }
}
