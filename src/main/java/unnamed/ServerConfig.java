/*
 * Resolves the server address, either the dev environment's fixed one or the saved preference with
 * a resource default, and getServerUrl turns it into a base URL.
 */
package unnamed;

import android.content.Context;

import tv.oblalix.R;

/** The base URL of the server: the `server.address` preference (the "dev" environment has its own server). */
public final class ServerConfig {

    private ServerConfig() {
    }

    public static String getAddress(Context context) {
        if ("dev".equals(AppEnvironment.get(context))) {
            return context.getString(R.string.dev_server_address);
        }
        return Globals.getPreferences(context).getString("server.address",
                context.getString(R.string.default_server_address));
    }

    public static String getServerUrl(Context context) {
        String url = getAddress(context).trim();
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
