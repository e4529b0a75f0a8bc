package jetbrains.ocelot.base.domCore.js;

import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.domCore.dom.DomWindow;

/**
 * Holds query string with parameters.
 */
public class QueryString {
    public static QueryString parse(String str) {
        QueryString result = new QueryString();
        // Removes only a leading question mark, so both "?a=1" and "a=1" parse alike.
        str = str.replaceFirst("^\\?", "");
        String[] pairs = str.split("&");
        if (pairs != null) {
            for (String pair : pairs) {
                // Pairs without exactly one equals sign are dropped: "a", "a=" and "a=b=c" all
                // give no entry.
                String[] parts = pair.split("=", -1);
                if (parts.length == 2 && !parts[1].isEmpty())  {
                    // Both sides are URI-decoded, and a repeated key keeps its last value.
                    result.myMap.put(DomWindow.decodeURIComponent(parts[0]), DomWindow.decodeURIComponent(parts[1]));
                }
            }
        }
        return result;
    }

    private final Map<String, String> myMap = new HashMap<>();

    private QueryString() {
    }

    /**
     * Returns query string parameter value. If requested parameter is missed or has no value - null is returned.
     *
     * @param key param name.
     * @return param value or null.
     */
    public String getParameter(String key) {
        return myMap.get(key);
    }
}
