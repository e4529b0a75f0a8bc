/*
 * Immutable view of a user's id, name, avatar color and avatar URL, all fixed at construction.
 */
package jetbrains.datalore.platform.services.coreModel;

public class UserPublicInfo {
    private final String myId;
    private final String myName;
    private final String myAvatarColor;
    private final String myAvatarUrl;

    public UserPublicInfo(String id, String name) {
        // Avatar color and URL stay null here, so their getters return null.
        this(id, name,  null, null);
    }

    public UserPublicInfo(String id, String name, String avatarColor, String avatarUrl) {
        myId = id;
        myName = name;
        myAvatarColor = avatarColor;
        myAvatarUrl = avatarUrl;
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    public String getAvatarColor() {
        return myAvatarColor;
    }

    public String getAvatarUrl() {
        return myAvatarUrl;
    }
}
