/*
 * Replaces each {key} in the url with that variable's value; a null url or null map returns the
 * url unchanged.
 */
package unnamed;

import java.util.Map;

/** Fills a service url's {name} placeholders with the media's variables. */
public final class UrlResolver {

    private UrlResolver() {
    }

    public static String resolve(String url, Map<String, String> variables) {
        String result = url;
        if (result != null && variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                // For example, "a/{id}" with id=7 gives "a/7". A null value empties its
                // placeholder, and placeholders without a variable stay as they are.
                result = result.replace("{" + entry.getKey() + "}", entry.getValue() != null ? entry.getValue() : "");
            }
        }
        return result;
    }
}
