package unnamed;

import java.net.URI;

/** Whether a URL points at the server's own hosts (its host or a sub-domain of it). */
public final class ServerUrlMatcher {

    public static final ServerUrlMatcher INSTANCE = new ServerUrlMatcher();

    private ServerUrlMatcher() {
    }

    public boolean isServerUrl(String url, String serverUrl) {
        String host = hostOf(url);
        String serverHost = hostOf(serverUrl);
        return host != null && serverHost != null
                && (host.equalsIgnoreCase(serverHost) || host.toLowerCase().endsWith("." + serverHost.toLowerCase()));
    }

    private static String hostOf(String url) {
        try {
            return url == null ? null : URI.create(url.trim()).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
