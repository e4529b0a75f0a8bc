/*
 * Immutable pair of a user id and a display name, both set once in the constructor, with a
 * bracketed toString.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.util.StringJoiner;

public class Contact {
    private final String myUserId;
    private final String myName;

    public Contact(String userId, String name) {
        myUserId = userId;
        myName = name;
    }

    public String getUserId() {
        return myUserId;
    }

    public String getName() {
        return myName;
    }

    @Override
    public String toString() {
        // Produces text such as Contact[myUserId='u1', myName='Ann']. A null field prints as the
        // word null.
        return new StringJoiner(", ", Contact.class.getSimpleName() + "[", "]")
                .add("myUserId='" + myUserId + "'")
                .add("myName='" + myName + "'")
                .toString();
    }
}
