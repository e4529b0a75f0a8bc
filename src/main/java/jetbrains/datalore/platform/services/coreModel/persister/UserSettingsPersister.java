/*
 * Converts UserSettings to and from a JSON object holding a string userId and a worksheetViewType
 * enum value, and reads them back in constructor order.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class UserSettingsPersister extends JsonPersisterBase<UserSettings> {
    public static final UserSettingsPersister INSTANCE = new UserSettingsPersister();

    private static final FieldSpec<String> USER_ID = new FieldSpec<>("userId", JsonPersisters.STRING);
    /**
     * The enum persister comes from JsonPersisters.forEnum, so the encoding of a WorksheetViewType
     * constant is decided there and not in this class.
     */
    private static final FieldSpec<WorksheetViewType> WORKSHEET_VIEW_TYPE = new FieldSpec<>("worksheetViewType", JsonPersisters.forEnum(WorksheetViewType.class));

    @Override
    public JsonValue toJson(UserSettings value) {
        JsonObject json = new JsonObject();

        writeField(value.getUserId(), json, USER_ID);
        writeField(value.getWorksheetViewType(), json, WORKSHEET_VIEW_TYPE);

        return json;
    }

    @Override
    public UserSettings fromJson(JsonValue value) {
        // Input that is not an object fails this cast with ClassCastException before either field
        // is read.
        JsonObject json = (JsonObject) value;

        return new UserSettings(
                readField(json, USER_ID),
                readField(json, WORKSHEET_VIEW_TYPE)
        );
    }
}
