/*
 * Converts an AccessRecord to and from a JSON object with the keys userId and accessLevel, the
 * level encoded by the enum persister for AccessLevel. The constructor is private, so the shared
 * INSTANCE is the only one.
 */
package jetbrains.datalore.platform.services.vfs.shared.service.persisters;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.service.AccessRecord;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class AccessRecordPersister extends JsonPersisterBase<AccessRecord> {
    private static final FieldSpec<String> USER_ID =
            new FieldSpec<>("userId", JsonPersisters.STRING);
    private static final FieldSpec<AccessLevel> ACCESS_LEVEL =
            new FieldSpec<>("accessLevel", JsonPersisters.forEnum(AccessLevel.class));

    public static final JsonPersister<AccessRecord> INSTANCE = new AccessRecordPersister();

    private AccessRecordPersister() {
    }

    @Override
    public JsonValue toJson(AccessRecord value) {
        final JsonObject json = new JsonObject();
        // Each writeField call pairs a getter with the FieldSpec that names its JSON key; fromJson
        // reads the same specs, so changing a key string changes the format in both directions.
        writeField(value.getUserId(), json, USER_ID);
        writeField(value.getAccessLevel(), json, ACCESS_LEVEL);
        return json;
    }

    @Override
    public AccessRecord fromJson(JsonValue value) {
        // A value that is not a JSON object fails this cast with ClassCastException.
        final JsonObject json = (JsonObject) value;
        return new AccessRecord(
                readField(json, USER_ID),
                readField(json, ACCESS_LEVEL)
        );
    }
}
