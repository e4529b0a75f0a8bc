/*
 * Converts a UserPublicInfo to and from a JSON object with the keys avatarColor, avatarUrl, name
 * and id, using the same key names and persisters that UserPersister uses for those four fields.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class UserPublicInfoPersister extends JsonPersisterBase<UserPublicInfo> {
    public static final UserPublicInfoPersister INSTANCE = new UserPublicInfoPersister();

    /**
     * The two avatar specs are wrapped in JsonPersisters.nullable, while NAME and ID use the plain
     * string persister.
     */
    private static final FieldSpec<String> AVATAR_COLOR = new FieldSpec<>("avatarColor", JsonPersisters.nullable(JsonPersisters.STRING));
    private static final FieldSpec<String> AVATAR_URL = new FieldSpec<>("avatarUrl", JsonPersisters.nullable(JsonPersisters.STRING));
    private static final FieldSpec<String> NAME = new FieldSpec<>("name", JsonPersisters.STRING);
    private static final FieldSpec<String> ID = new FieldSpec<>("id", JsonPersisters.STRING);

    @Override
    public JsonValue toJson(UserPublicInfo value) {
        JsonObject json = new JsonObject();

        writeField(value.getAvatarColor(), json, AVATAR_COLOR);
        writeField(value.getAvatarUrl(), json, AVATAR_URL);
        writeField(value.getName(), json, NAME);
        writeField(value.getId(), json, ID);

        return json;
    }

    @Override
    public UserPublicInfo fromJson(JsonValue value) {
        JsonObject json = (JsonObject) value;

        // The constructor order is id, name, avatarColor, avatarUrl, which differs from the write
        // order in toJson; both avatar values are strings, so swapping them would still compile.
        return new UserPublicInfo(
                readField(json, ID),
                readField(json, NAME),
                readField(json, AVATAR_COLOR),
                readField(json, AVATAR_URL)
        );
    }
}
