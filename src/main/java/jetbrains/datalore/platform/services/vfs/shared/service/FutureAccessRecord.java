/*
 * Immutable value pairing an email address with an access level, the element type of the
 * future-access lookups in the service; it mirrors the user-id record but keys on email, and
 * equality and hashing use both fields.
 */
package jetbrains.datalore.platform.services.vfs.shared.service;

import java.io.Serializable;
import java.util.Objects;

import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;

public class FutureAccessRecord implements Serializable {
    private final String myEmail;
    private final AccessLevel myAccessLevel;

    public FutureAccessRecord(String email, AccessLevel accessLevel) {
        // A null for either argument throws NullPointerException at construction, so equals can
        // call myEmail.equals without a null check.
        myEmail = Objects.requireNonNull(email);
        myAccessLevel = Objects.requireNonNull(accessLevel);
    }

    public String getEmail() {
        return myEmail;
    }

    public AccessLevel getAccessLevel() {
        return myAccessLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FutureAccessRecord that = (FutureAccessRecord) o;
        return myEmail.equals(that.myEmail) &&
                myAccessLevel == that.myAccessLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(myEmail, myAccessLevel);
    }
}
