package unnamed;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/** The player as device administrator (set up by the device's provisioning), which rebooting needs. */
public final class DeviceAdmin {
    private static volatile ComponentName component;

    private DeviceAdmin() {
    }

    /** The receiver the manifest declares with the device-admin policies. */
    public static class Receiver extends DeviceAdminReceiver {
    }

    public static void init(Context context) {
        component = new ComponentName(context.getApplicationContext(), Receiver.class);
    }

    public static Boolean isActive(Context context) {
        DevicePolicyManager manager = context.getSystemService(DevicePolicyManager.class);
        if (manager == null) {
            return null;
        }
        ComponentName admin = component != null ? component : new ComponentName(context, Receiver.class);
        return manager.isAdminActive(admin);
    }
}
