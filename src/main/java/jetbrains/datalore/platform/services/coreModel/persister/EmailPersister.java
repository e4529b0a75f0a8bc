/*
 * Encodes an Email as an eight-element JSON array in which position, not a key, identifies each
 * field: 0 id, 1 address, 2 user id, 3 verified, 4 primary, 5 open id, 6 jetbrains, 7 billing.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.platform.services.coreModel.Email;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;

public class EmailPersister extends JsonPersisterBase<Email> {
    public static final EmailPersister INSTANCE = new EmailPersister();

    @Override
    public JsonValue toJson(Email value) {

        // The order of appends defines the indices that fromJson reads, so a new element must take
        // the same position in both methods.
        JsonArray array = new JsonArray();
        // String fields go through JsonUtils so that a null string is stored as JsonNull; booleans
        // are added directly.
        array.add(JsonUtils.stringToJson(value.getEmailId()));
        array.add(JsonUtils.stringToJson(value.getEmailAddress()));
        array.add(JsonUtils.stringToJson(value.getUserId()));
        array.add(value.getIsVerified());
        array.add(value.getIsPrimary());
        array.add(JsonUtils.stringToJson(value.getOpenId()));
        array.add(value.isJetbrains());
        array.add(value.isBilling());

        return array;
    }

    @Override
    public Email fromJson(JsonValue value) {
        JsonArray array = (JsonArray) value;
        Email email = new Email();
        email.setEmailId(JsonUtils.jsonToString(array.get(0)));
        email.setEmailAddress(JsonUtils.jsonToString(array.get(1)));
        email.setUserId(JsonUtils.jsonToString(array.get(2)));
        email.setIsVerified(array.getBoolean(3));
        email.setIsPrimary(array.getBoolean(4));
        email.setOpenId(JsonUtils.jsonToString(array.get(5)));
        email.setJetbrains(array.getBoolean(6));
        email.setBilling(array.getBoolean(7));
        return email;
    }
}
