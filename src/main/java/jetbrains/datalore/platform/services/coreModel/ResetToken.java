/*
 * Mutable token record tied to either a user id or an email id, with a timestamp. The two static
 * factories each set exactly one of the ids and stamp the current time. The public no-arg
 * constructor and the setters leave every field, the time included, to be filled in later.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.sql.Timestamp;

public class ResetToken {
    private String myToken;
    private String myUserId;
    private String myEmailId;
    private Timestamp myTime;

    /**
     * The annotation silences an IDE inspection noting that callers pass the same argument value.
     * It has no runtime effect.
     */
    @SuppressWarnings("SameParameterValue")
    public static ResetToken forUser(String token, String userId) {
        return new ResetToken(token, userId, null);
    }

    public static ResetToken forEmail(String token, String emailId) {
        return new ResetToken(token, null, emailId);
    }

    /**
     * Unlike the factories, this constructor leaves the time null until setTokenTime is called.
     */
    public ResetToken() {
    }

    private ResetToken(String token, String userId, String emailId) {
        myToken = token;
        myUserId = userId;
        myEmailId = emailId;
        // The time is captured once, at construction, from the system clock in milliseconds. Later
        // reads return this fixed value.
        myTime = new Timestamp(System.currentTimeMillis());
    }

    public String getToken() {
        return myToken;
    }

    public void setToken(String token) {
        myToken = token;
    }

    public String getUserId() {
        return myUserId;
    }

    public void setUserId(String userId) {
        myUserId = userId;
    }

    public String getEmailId() {
        return myEmailId;
    }

    public void setEmailId(String emailId) {
        myEmailId = emailId;
    }

    public Timestamp getTokenTime() {
        return myTime;
    }

    public void setTokenTime(Timestamp tokenTime) {
        this.myTime = tokenTime;
    }

    @Override
    public String toString() {
        return "ResetToken{" +
                "myToken='" + myToken + '\'' +
                ", myUserId='" + myUserId + '\'' +
                ", myEmailId='" + myEmailId + '\'' +
                ", myTime=" + myTime +
                '}';
    }
}
