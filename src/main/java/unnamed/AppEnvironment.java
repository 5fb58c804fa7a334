package unnamed;

import android.content.Context;

/** The environment ("prod" or "dev") whose server the player uses. */
public final class AppEnvironment {

    private AppEnvironment() {
    }

    public static String get(Context context) {
        return Globals.getPreferences(context).getString("environment", "prod");
    }

    public static void set(Context context, String environment) {
        Globals.getPreferences(context).edit().putString("environment", environment).commit();
    }
}
