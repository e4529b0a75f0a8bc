/*
 * Converts a CodeActionCommand to and from a positional JSON array: index 0 holds the id, index 1
 * the title, and index 2 the arguments encoded by a string-list persister. fromJson reads the same
 * indices, so any change to toJson's order must be matched there.
 */
package jetbrains.datalore.platform.services.codeAction;

import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;

public class CodeActionCommandPersister implements JsonPersister<CodeActionCommand> {
  /**
   * Callers must use this nullable-wrapped instance because the constructor is private.
   */
  public static final JsonPersister<CodeActionCommand> INSTANCE = JsonPersisters.nullable(new CodeActionCommandPersister());
  private static final JsonPersister<List<String>> ARGUMENTS_PERSISTER = CollectionPersisters.listJsonPersister(JsonPersisters.STRING);

  private CodeActionCommandPersister() {
  }

  @Override
  public JsonValue toJson(CodeActionCommand value) {
    JsonArray result = new JsonArray();
    result.add(value.getId());
    result.add(value.getTitle());
    result.add(ARGUMENTS_PERSISTER.toJson(value.getArguments()));
    return result;
  }

  @Override
  public CodeActionCommand fromJson(JsonValue value) {
    // The cast assumes the array written by toJson, so any other JSON value fails here.
    JsonArray array = (JsonArray) value;
    return new CodeActionCommand(array.getString(0), array.getString(1), ARGUMENTS_PERSISTER.fromJson(array.get(2)));
  }
}
