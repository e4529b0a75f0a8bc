/*
 * Immutable pairing of a user id with a random id that is generated at construction.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.util.Objects;

import jetbrains.ocelot.base.id.IdGenerator;

public class UnsubscribeToken {
    private final String myId;
    private final String myUserId;

    /**
     * Generates a random base62 id of 128 characters.
     */
    public UnsubscribeToken(String userId) {
        this(IdGenerator.nextBase62RandomId(128), userId);
    }

    private UnsubscribeToken(String id, String userId) {
        // Both fields reject null, so a null userId fails at once with a NullPointerException.
        myId = Objects.requireNonNull(id);
        myUserId = Objects.requireNonNull(userId);
    }

    public String getId() {
        return myId;
    }

    public String getUserId() {
        return myUserId;
    }
}
