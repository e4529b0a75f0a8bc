/*
 * Converts a FutureAccessRecord to and from a JSON object with the keys email and accessLevel, the
 * level encoded by the enum persister for AccessLevel. The constructor is private, so the shared
 * INSTANCE is the only one.
 */
package jetbrains.datalore.platform.services.vfs.shared.service.persisters;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.service.FutureAccessRecord;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class FutureAccessRecordPersister extends JsonPersisterBase<FutureAccessRecord> {
    private static final FieldSpec<String> EMAIL =
            new FieldSpec<>("email", JsonPersisters.STRING);
    private static final FieldSpec<AccessLevel> ACCESS_LEVEL =
            new FieldSpec<>("accessLevel", JsonPersisters.forEnum(AccessLevel.class));

    public static final JsonPersister<FutureAccessRecord> INSTANCE = new FutureAccessRecordPersister();

    private FutureAccessRecordPersister() {
    }

    @Override
    public JsonValue toJson(FutureAccessRecord value) {
        final JsonObject json = new JsonObject();
        // The key here is email rather than userId; the accessLevel key and its enum encoding
        // match those of the user-id record persister.
        writeField(value.getEmail(), json, EMAIL);
        writeField(value.getAccessLevel(), json, ACCESS_LEVEL);
        return json;
    }

    @Override
    public FutureAccessRecord fromJson(JsonValue value) {
        // A value that is not a JSON object fails this cast with ClassCastException.
        final JsonObject json = (JsonObject) value;
        return new FutureAccessRecord(
                readField(json, EMAIL),
                readField(json, ACCESS_LEVEL)
        );
    }
}
