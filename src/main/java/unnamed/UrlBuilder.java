/*
 * Joins the server url, the encoded terminal id, a resource name and an optional query into a URL.
 * buildSimpleUrl is the form without a query.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

/** URLs of this terminal's resources on the server: <server>/api/terminals/<terminal id>/<name><query>. */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String buildUrl(Context context, String name, String query) {
        // Only the terminal id is encoded; name and query are appended as given, so callers encode
        // query values themselves, as TerminalSync does.
        return ServerConfig.getServerUrl(context) + "/api/terminals/" + Uri.encode(Globals.getTerminalId(context)) + "/"
                + name + (query != null ? query : "");
    }

    public static String buildSimpleUrl(Context context, String name) {
        return buildUrl(context, name, "");
    }
}
