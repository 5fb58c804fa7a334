package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** The runtime permissions the player asks for at start, and the overlay permission. */
public final class Permissions {
    public static final int REQUEST_CODE = 1;
    public static final int OVERLAY_REQUEST_CODE = 5469;

    private Permissions() {
    }

    public static String[] required() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions.toArray(new String[0]);
    }

    public static boolean isGranted(String permission, Context context) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions not granted yet; the activity closes after the answer so that it starts again with them. */
    public static void requestAll(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : required()) {
            if (!isGranted(permission, activity)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /** Opens the setting that lets the player draw over other apps, when it may not yet. */
    public static void requestOverlay(Activity activity) {
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, OVERLAY_REQUEST_CODE);
        }
    }
}
