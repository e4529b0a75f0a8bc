/*
 * Unchecked exception holding a rejected email; the message is built from that email on each
 * getMessage call, not stored in the superclass.
 */
package jetbrains.datalore.platform.services.userManagerCommons;

public final class EmailBlacklistedException extends IllegalStateException {
    private final String myEmail;

    public EmailBlacklistedException(String email) {
        myEmail = email;
    }

    public String getEmail() {
        return myEmail;
    }

    @Override
    public String getMessage() {
        return "Domain of email " + getEmail() + " is prohibited for usage. Sorry.";
    }
}
