/*
 * Serializable, mutable record of a feedback message: numeric id, user id, topic, URL and message
 * text. It is built either with the all-fields constructor or with the empty constructor followed
 * by chained setters. Each setter returns this.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.io.Serializable;

public class Feedback implements Serializable {

    /**
     * Primitive int, so an id that was never set reads as 0 rather than null.
     */
    private int myId;
    private String myUserId;
    private String myTopic;
    private String myUrl;
    private String myMessage;

    /**
     * Leaves every string null and the id 0 until setters fill them in.
     */
    public Feedback() {}

    public Feedback(
            int id,
            String userId,
            String topic,
            String url,
            String message) {
        myId = id;
        myUserId = userId;
        myTopic = topic;
        myUrl = url;
        myMessage = message;
    }

    public int getId() {
        return myId;
    }

    public Feedback setId(int id) {
        this.myId = id;
        return this;
    }

    public String getUserId() {
        return myUserId;
    }

    public Feedback setUserId(String userId) {
        this.myUserId = userId;
        return this;
    }

    public String getTopic() {
        return myTopic;
    }

    public Feedback setTopic(String topic) {
        this.myTopic = topic;
        return this;
    }

    public String getUrl() {
        return myUrl;
    }

    public Feedback setUrl(String url) {
        this.myUrl = url;
        return this;
    }

    public String getMessage() {
        return myMessage;
    }

    public Feedback setMessage(String message) {
        this.myMessage = message;
        return this;
    }

    @Override
    public String toString() {
        // Includes every field, the full message text too, giving output such as Feedback{myId=3,
        // myUserId='u1', ...}.
        return "Feedback{" +
                "myId=" + myId +
                ", myUserId='" + myUserId + '\'' +
                ", myTopic='" + myTopic + '\'' +
                ", myUrl='" + myUrl + '\'' +
                ", myMessage='" + myMessage + '\'' +
                '}';
    }
}
