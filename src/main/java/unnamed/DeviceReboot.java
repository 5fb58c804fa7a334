package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for rebooting the device, which needs the device-owner or system rights a kiosk
 * provisioning grants: it says no reboot took place, so the callers restart the app instead.
 */
public final class DeviceReboot {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceReboot.class);

    private DeviceReboot() {
    }

    public static boolean reboot() {
        Log.warn(LOG, "Device reboot requested: not available on this device");
        return false;
    }
}
