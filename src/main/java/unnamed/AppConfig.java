package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import tv.oblalix.R;

/** The app's configuration: which servers it offers and whether the server and remote commands may be used. */
public final class AppConfig {

    private AppConfig() {
    }

    public static void init(Context context) {
        ServerApi.getInstance().forContext(context);
        AppInfo.userAgent = "OblaLix/" + context.getString(R.string.app_version_name) + " (Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** The addresses to choose from: the current one, the default and the dev environment's. */
    public static List<String> getServers(Context context) {
        List<String> servers = new ArrayList<>();
        for (String server : new String[]{ServerConfig.getAddress(context),
                context.getString(R.string.default_server_address), context.getString(R.string.dev_server_address)}) {
            if (!servers.contains(server)) {
                servers.add(server);
            }
        }
        return servers;
    }

    public static boolean isServerConfigurable(Context context) {
        return context.getResources().getBoolean(R.bool.server_configurable);
    }

    public static boolean isRemoteCommandsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.remote_commands_enabled);
    }
}
