/*
 * Static holder for a JSON persister that writes EmailBlacklistedException as a bare JSON string
 * of its email and rebuilds it from that string.
 */
package jetbrains.datalore.platform.services.userManagerCommons;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.ocelot.base.json.JsonString;
import jetbrains.ocelot.base.json.JsonValue;

public final class UserManagerPersisters {
    public static final JsonPersister<EmailBlacklistedException> EMAIL_BLACKLISTED_EXCEPTION_PERSISTER =
        new JsonPersister<EmailBlacklistedException>() {
            @Override
            public JsonValue toJson(EmailBlacklistedException value) {
                return new JsonString(value.getEmail());
            }

            @Override
            public EmailBlacklistedException fromJson(JsonValue value) {
                // Expects a JSON string; any other JSON value fails the cast with
                // ClassCastException.
                return new EmailBlacklistedException(((JsonString) value).getStringValue());
            }
        };

    private UserManagerPersisters() {
    }
}
