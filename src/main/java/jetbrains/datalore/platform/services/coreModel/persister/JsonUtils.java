/*
 * Maps a possibly null Java string to and from a JSON string or JSON null for the array encoding
 * in EmailPersister.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import jetbrains.ocelot.base.json.JsonNull;
import jetbrains.ocelot.base.json.JsonString;
import jetbrains.ocelot.base.json.JsonValue;

final class JsonUtils {
    static JsonValue stringToJson(String s) {
        return (s == null) ? new JsonNull() : new JsonString(s);
    }

    static String jsonToString(JsonValue v) {
        if (v instanceof JsonNull) {
            return null;
        } else if (v instanceof JsonString) {
            return ((JsonString) v).getStringValue();
        } else {
            // Any other token ends here, including a Java null argument, which fails both
            // instanceof checks.
            throw new IllegalStateException("Unknown json token: " + v);
        }
    }

    private JsonUtils() {}
}
