/*
 * Serializes a CodeAction as a JSON array of title, command and edit list. The command goes
 * through CodeActionCommandPersister.INSTANCE, and the edits go through a list persister built on
 * TextEditPersister.INSTANCE. fromJson reads the indices in the same order that toJson writes
 * them.
 */
package jetbrains.datalore.platform.services.codeAction;

import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;

public final class CodeActionPersister implements JsonPersister<CodeAction> {
  public static final JsonPersister<CodeAction> INSTANCE = JsonPersisters.nullable(new CodeActionPersister());
  private static final JsonPersister<List<TextEdit>> TEXT_EDITS_PERSISTER = CollectionPersisters.listJsonPersister(TextEditPersister.INSTANCE);

  private CodeActionPersister() {
  }

  @Override
  public JsonValue toJson(CodeAction value) {
    JsonArray result = new JsonArray();
    result.add(value.getTitle());
    // This is the same nullable-wrapped command persister that fromJson uses for index 1, so both
    // directions treat the command the same way.
    result.add(CodeActionCommandPersister.INSTANCE.toJson(value.getCommand()));
    result.add(TEXT_EDITS_PERSISTER.toJson(value.getEdits()));
    return result;
  }

  @Override
  public CodeAction fromJson(JsonValue value) {
    JsonArray array = (JsonArray) value;
    return new CodeAction(
        array.getString(0),
        CodeActionCommandPersister.INSTANCE.fromJson(array.get(1)),
        TEXT_EDITS_PERSISTER.fromJson(array.get(2)));
  }
}
