/*
 * Writes a TextEdit as a JSON array of start offset, end offset and replacement text, and reads it
 * back from the same indices. The shared INSTANCE is wrapped with JsonPersisters.nullable.
 */
package jetbrains.datalore.platform.services.codeAction;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;

public final class TextEditPersister implements JsonPersister<TextEdit> {
  public static final JsonPersister<TextEdit> INSTANCE = JsonPersisters.nullable(new TextEditPersister());
  private TextEditPersister() {}

  @Override
  public JsonValue toJson(TextEdit value) {
    JsonArray result = new JsonArray();
    result.add(value.getStartOffset());
    result.add(value.getEndOffset());
    result.add(value.getReplaceText());
    return result;
  }

  @Override
  public TextEdit fromJson(JsonValue value) {
    JsonArray array = (JsonArray) value;
    // The offsets are read with getInt, which matches the int values that toJson adds.
    return new TextEdit(array.getInt(0), array.getInt(1), array.getString(2));
  }
}
