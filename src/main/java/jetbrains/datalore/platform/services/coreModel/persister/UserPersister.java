/*
 * Converts a User to and from a JSON object with eleven named keys, of which emails holds a list
 * whose items EmailPersister writes as positional arrays. toJson takes each value from a User
 * getter and writes it under its FieldSpec; fromJson reads the same specs back and passes them to
 * the User constructor.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.coreModel.Email;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class UserPersister extends JsonPersisterBase<User> {
    public static final UserPersister INSTANCE = new UserPersister();

    private static final FieldSpec<String> ID = new FieldSpec<>("id", JsonPersisters.STRING);
    private static final FieldSpec<String> NAME = new FieldSpec<>("name", JsonPersisters.STRING);
    private static final FieldSpec<String> COUNTRY = new FieldSpec<>("country", JsonPersisters.STRING);
    private static final FieldSpec<Boolean> HAS_PASSWORD = new FieldSpec<>("hasPassword", JsonPersisters.BOOLEAN);
    /**
     * ID, NAME, COUNTRY and HAS_PASSWORD use the plain persisters, whereas this spec and the later
     * scalar specs are wrapped in JsonPersisters.nullable; EMAILS uses a list persister built over
     * EmailPersister.
     */
    private static final FieldSpec<Boolean> EMAIL_SUBSCRIPTION_ENABLED = new FieldSpec<>("emailSubscriptionEnabled", JsonPersisters.nullable(JsonPersisters.BOOLEAN));
    private static final FieldSpec<Boolean> WORKBOOK_ACCESS_ENABLED = new FieldSpec<>("workbookAccessEnabled", JsonPersisters.nullable(JsonPersisters.BOOLEAN));
    private static final FieldSpec<Boolean> EMAIL_ACCESS_ENABLED = new FieldSpec<>("emailAccessEnabled", JsonPersisters.nullable(JsonPersisters.BOOLEAN));
    private static final FieldSpec<String> AVATAR_COLOR = new FieldSpec<>("avatarColor", JsonPersisters.nullable(JsonPersisters.STRING));
    private static final FieldSpec<String> AVATAR_URL = new FieldSpec<>("avatarUrl", JsonPersisters.nullable(JsonPersisters.STRING));
    private static final FieldSpec<List<Email>> EMAILS = new FieldSpec<>("emails", CollectionPersisters.listJsonPersister(EmailPersister.INSTANCE));
    private static final FieldSpec<String> HUB_ID = new FieldSpec<>("hubId", JsonPersisters.nullable(JsonPersisters.STRING));

    @Override
    public JsonValue toJson(User value) {
        JsonObject json = new JsonObject();

        writeField(value.getId(), json, ID);
        // The name key carries the value of getFullName, and fromJson passes it back as the
        // constructor's second argument.
        writeField(value.getFullName(), json, NAME);
        writeField(value.getCountry(), json, COUNTRY);
        writeField(value.getEmails(), json, EMAILS);
        writeField(value.getHasPassword(), json, HAS_PASSWORD);
        writeField(value.getEmailSubscriptionEnabled(), json, EMAIL_SUBSCRIPTION_ENABLED);
        writeField(value.getWorkbookAccessEnabled(), json, WORKBOOK_ACCESS_ENABLED);
        writeField(value.getEmailAccessEnabled(), json, EMAIL_ACCESS_ENABLED);
        writeField(value.getAvatarUrl(), json, AVATAR_URL);
        writeField(value.getAvatarColor(), json, AVATAR_COLOR);
        writeField(value.getHubId(), json, HUB_ID);

        return json;
    }

    @Override
    public User fromJson(JsonValue value) {
        // A value that is not an object fails this cast with ClassCastException.
        JsonObject json = (JsonObject) value;

        // The arguments are positional, so their order must match the User constructor rather than
        // the write order in toJson: avatarUrl comes before avatarColor and emails comes last.
        // Swapping two specs of the same type would still compile but would put values into the
        // wrong fields.
        return new User(
                readField(json, ID),
                readField(json, NAME),
                readField(json, COUNTRY),
                readField(json, HAS_PASSWORD),
                readField(json, EMAIL_SUBSCRIPTION_ENABLED),
                readField(json, WORKBOOK_ACCESS_ENABLED),
                readField(json, EMAIL_ACCESS_ENABLED),
                readField(json, AVATAR_URL),
                readField(json, AVATAR_COLOR),
                readField(json, HUB_ID),
                readField(json, EMAILS)
        );
    }
}
