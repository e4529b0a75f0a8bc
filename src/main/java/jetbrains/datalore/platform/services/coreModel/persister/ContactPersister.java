/*
 * Converts a Contact to and from a JSON object with the two string keys userId and name, and reads
 * them back in the order the Contact constructor takes them.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.coreModel.Contact;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class ContactPersister extends JsonPersisterBase<Contact> {
    /**
     * Shared instance; the class holds no state besides its static constant field specs.
     */
    public static final ContactPersister INSTANCE = new ContactPersister();

    private static final FieldSpec<String> USER_ID = new FieldSpec<>("userId", JsonPersisters.STRING);
    private static final FieldSpec<String> NAME = new FieldSpec<>("name", JsonPersisters.STRING);

    @Override
    public JsonValue toJson(Contact value) {
        JsonObject json = new JsonObject();

        writeField(value.getUserId(), json, USER_ID);
        writeField(value.getName(), json, NAME);

        return json;
    }

    @Override
    public Contact fromJson(JsonValue value) {
        // A value that is not an object fails this cast with ClassCastException before any field
        // is read.
        JsonObject json = (JsonObject) value;

        return new Contact(
                readField(json, USER_ID),
                readField(json, NAME)
        );
    }
}
