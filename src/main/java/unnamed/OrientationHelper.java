/*
 * Tells whether the screen is in portrait; landscape or an undefined orientation read as false.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

/** Which way the screen is turned. */
public final class OrientationHelper {

    private OrientationHelper() {
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
