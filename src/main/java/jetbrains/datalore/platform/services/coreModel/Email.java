/*
 * Serializable record of one email address that belongs to a user. It carries verification,
 * primary and billing flags, an open id and a flag named jetbrains. The no-arg constructor assigns
 * a fresh random id. The full constructor takes every value as given, with no checks. User scans
 * lists of these records to find the primary, billing, address-matched or id-matched entry.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.io.Serializable;

import jetbrains.ocelot.base.id.IdGenerator;

public class Email implements Serializable {
    private String myEmailId;
    private String myEmailAddress;
    private String myUserId;
    private boolean myIsVerified;
    private boolean myIsPrimary;
    private String myOpenId;
    private boolean myJetbrains;
    private boolean myBilling;

    public Email() {
        // Only this no-argument path generates an id. The other string fields stay null and the
        // flags false until setters run.
        myEmailId = IdGenerator.nextBase62RandomId();
    }

    /**
     * Copies each value verbatim with no validation, so emailId and the other strings may be null
     * here.
     */
    public Email(String emailId, String emailAddress, String userId, boolean isVerified, boolean isPrimary, String openId, boolean jetbrains, boolean billing) {
        myEmailId = emailId;
        myEmailAddress = emailAddress;
        myUserId = userId;
        myIsVerified = isVerified;
        myIsPrimary = isPrimary;
        myOpenId = openId;
        myJetbrains = jetbrains;
        myBilling = billing;
    }

    public String getEmailId() {
        return myEmailId;
    }

    public void setEmailId(String emailId) {
        myEmailId = emailId;
    }

    public String getEmailAddress() {
        return myEmailAddress;
    }

    public void setEmailAddress(String email) {
        myEmailAddress = email;
    }

    public String getUserId() {
        return myUserId;
    }

    public void setUserId(String userId) {
        myUserId = userId;
    }

    public boolean getIsVerified() {
        return myIsVerified;
    }

    public void setIsVerified(boolean verified) {
        myIsVerified = verified;
    }

    public boolean getIsPrimary() {
        return myIsPrimary;
    }

    public void setIsPrimary(boolean primary) {
        myIsPrimary = primary;
    }

    public String getOpenId() {
        return myOpenId;
    }

    public void setOpenId(String openId) {
        myOpenId = openId;
    }

    public boolean isJetbrains() {
        return myJetbrains;
    }

    public void setJetbrains(boolean jetbrains) {
        myJetbrains = jetbrains;
    }

    public boolean isBilling() {
        return myBilling;
    }

    public void setBilling(boolean billing) {
        myBilling = billing;
    }

    @Override
    public String toString() {
        // Prints only the id, the address and the user id. The flags and the open id are left out
        // of the text.
        return "Email{" +
                "myEmailId='" + myEmailId + '\'' +
                ", myEmailAddress='" + myEmailAddress + '\'' +
                ", myUserId='" + myUserId + '\'' +
                '}';
    }
}
