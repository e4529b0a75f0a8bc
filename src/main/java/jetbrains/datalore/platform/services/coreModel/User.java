/*
 * Serializable, mutable user profile. It holds an id, a name, a country, a password flag and three
 * preference flags, avatar settings, a hub id and the user's Email records. The two shorter
 * constructors set a default avatar URL and a random preset color, while the full constructor
 * takes every value as given. The find methods scan the email list linearly for the primary,
 * billing, address-matched or id-matched entry. The list is exposed directly through getEmails and
 * is what those methods read.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class User implements Serializable {
    private static final String DEFAULT_PROFILE_PIC = " assets/images/profile.png";

    private String myId;
    private String myFullName;
    private final List<Email> myEmails;
    private String myCountry;
    private boolean myHasPassword;
    /**
     * Boxed Booleans, so these three flags can hold null. The primitive myHasPassword cannot, and
     * it defaults to false.
     */
    private Boolean myEmailSubscriptionEnabled;
    private Boolean myWorkbookAccessEnabled;
    private Boolean myEmailAccessEnabled;
    private String myAvatarUrl;
    private String myAvatarColor;
    private String myHubId;

    public User() {
        myAvatarUrl = DEFAULT_PROFILE_PIC;
        // Each User built this way gets a color picked at random from ColorPresets, stored as a
        // hex string.
        myAvatarColor = ColorPresets.random().toHexColor();
        myEmails = new ArrayList<>();
    }

    /**
     * Runs the defaults first, then requires a non-null id.
     */
    public User(String id) {
        this();
        myId = Objects.requireNonNull(id);
    }

    /**
     * No defaults apply here, so avatarUrl and avatarColor may be null. A null emails list throws
     * when it is copied.
     */
    public User(
            String id,
            String fullName,
            String country,
            boolean hasPassword,
            Boolean emailSubscriptionEnabled,
            Boolean workbookAccessEnabled,
            Boolean emailAccessEnabled,
            String avatarUrl,
            String avatarColor,
            String hubId,
            List<Email> emails
    ) {
        myId = id;
        myFullName = fullName;
        myCountry = country;
        myHasPassword = hasPassword;
        myEmailSubscriptionEnabled = emailSubscriptionEnabled;
        myWorkbookAccessEnabled = workbookAccessEnabled;
        myEmailAccessEnabled = emailAccessEnabled;
        myAvatarUrl = avatarUrl;
        myAvatarColor = avatarColor;
        myHubId = hubId;
        // Copies the list, so the caller's list and this user's list change independently. The
        // Email objects themselves are shared.
        myEmails = new ArrayList<>(emails);
    }

    /**
     * Returns the first email flagged primary, in list order. If several are flagged, the later
     * ones are ignored.
     */
    public Email findPrimaryEmail() {
        for (Email email : getEmails()) {
            if (email.getIsPrimary()) {
                return email;
            }
        }
        // A missing primary email is an error rather than a null result, and this includes an
        // empty list.
        throw new IllegalStateException("User has no primary email: " + getId());
    }

    public String findPrimaryEmailAddress() {
        Email email = findPrimaryEmail();
        // Any IllegalStateException from findPrimaryEmail propagates to the caller.
        return email != null ? email.getEmailAddress() : null;
    }

    public Email findEmail(String address) {
        for (Email email : myEmails) {
            // Matching ignores letter case. Calling the method on the given address means a null
            // address throws, while a stored null address simply fails to match.
            if (address.equalsIgnoreCase(email.getEmailAddress())) {
                return email;
            }
        }
        return null;
    }

    /**
     * Returns null when no email is flagged billing. Two billing emails break an invariant, so the
     * method throws as soon as it finds the second.
     */
    public Email findBillingEmail() {
        Email res = null;
        for (Email email : myEmails) {
            if (email.isBilling()) {
                if (res == null) {
                    res = email;
                } else {
                    throw new IllegalStateException("Two billing emails found for user first=" + res + ", second=" + email);
                }
            }
        }
        return res;
    }

    public Email findEmailById(String emailId) {
        for (Email email : myEmails) {
            // Exact, case-sensitive comparison. A null emailId throws a NullPointerException.
            if (emailId.equals(email.getEmailId())) {
                return email;
            }
        }
        return null;
    }

    public String getAvatarUrl() {
        return myAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.myAvatarUrl = avatarUrl;
    }

    public String getAvatarColor() {
        return myAvatarColor;
    }

    public void setAvatarColor(String avatarColor) {
        this.myAvatarColor = avatarColor;
    }

    public String getId() {
        return myId;
    }

    public void setId(String id) {
        myId = id;
    }

    public String getFullName() {
        return myFullName;
    }

    public void setFullName(String fullName) {
        myFullName = fullName;
    }

    /**
     * Live internal list: adding or removing entries here changes what the find methods see.
     */
    public List<Email> getEmails() {
        return myEmails;
    }

    public String getCountry() {
        return myCountry;
    }

    public void setCountry(String country) {
        myCountry = country;
    }

    /**
     * An empty string counts as having a country; only null does not.
     */
    public boolean hasCountry() {
        return myCountry != null;
    }

    public boolean getHasPassword() {
        return myHasPassword;
    }

    public void setHasPassword(boolean value) {
        myHasPassword = value;
    }

    public Boolean getEmailSubscriptionEnabled() {
        return myEmailSubscriptionEnabled;
    }

    public void setEmailSubscriptionEnabled(Boolean emailSubscriptionEnabled) {
        this.myEmailSubscriptionEnabled = emailSubscriptionEnabled;
    }

    public Boolean getWorkbookAccessEnabled() {
        return myWorkbookAccessEnabled;
    }

    public void setWorkbookAccessEnabled(Boolean workbookAccessEnabled) {
        this.myWorkbookAccessEnabled = workbookAccessEnabled;
    }

    public Boolean getEmailAccessEnabled() {
        return myEmailAccessEnabled;
    }

    public void setEmailAccessEnabled(Boolean emailAccessEnabled) {
        this.myEmailAccessEnabled = emailAccessEnabled;
    }

    public String getHubId() {
        return myHubId;
    }

    public void setHubId(String hubId) {
        this.myHubId = hubId;
    }
}
