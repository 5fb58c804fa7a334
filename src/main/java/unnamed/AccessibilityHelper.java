package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import tv.oblalix.service.OblaLixAccessibilityService;

/** Whether the player's accessibility guardian is needed and turned on. */
public final class AccessibilityHelper {
    private AccessibilityHelper() {
    }

    /** The guardian is needed where the player is neither the launcher nor the home app: nothing else brings it back. */
    public static boolean isRequired(Context context) {
        return !LauncherHelper.isDefaultLauncher(context) && !HomeRoleHelper.isHeld(context);
    }

    public static boolean isEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, OblaLixAccessibilityService.class);
        for (String name : enabled.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(name);
            if (service.equals(component)) {
                return true;
            }
        }
        return false;
    }
}
