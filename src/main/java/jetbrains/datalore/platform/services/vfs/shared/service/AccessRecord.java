/*
 * Immutable value pairing a user id with an access level, the element type of the access-record
 * lookups in the service and of its JSON persister; both parts are required and together define
 * equality and the hash, so two records match only when user and level both match.
 */
package jetbrains.datalore.platform.services.vfs.shared.service;

import java.io.Serializable;
import java.util.Objects;

import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;

public class AccessRecord implements Serializable {
    private final String myUserId;
    private final AccessLevel myAccessLevel;

    public AccessRecord(String userId, AccessLevel accessLevel) {
        // A null for either argument throws NullPointerException here, so the getters never return
        // null and equals can call myUserId.equals without a null check.
        myUserId = Objects.requireNonNull(userId);
        myAccessLevel = Objects.requireNonNull(accessLevel);
    }

    public String getUserId() {
        return myUserId;
    }

    public AccessLevel getAccessLevel() {
        return myAccessLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessRecord that = (AccessRecord) o;
        return myUserId.equals(that.myUserId) &&
                myAccessLevel == that.myAccessLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(myUserId, myAccessLevel);
    }
}
