package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The secret this device sends to its server: made once and kept in the preferences. */
public final class DeviceCredentials {

    private DeviceCredentials() {
    }

    public static synchronized String getDeviceSecret(Context context) {
        SharedPreferences preferences = Globals.getPreferences(context);
        String secret = preferences.getString("device.secret", null);
        if (secret == null) {
            secret = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("device.secret", secret).apply();
        }
        return secret;
    }
}
