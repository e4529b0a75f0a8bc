/*
 * Converts a detailed variable view to and from JSON. The nested info and each attribute go
 * through the single VariableInfo persister, so both follow its field rules.
 */
package jetbrains.datalore.platform.services.computation.model.variableView;

import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * An object {info, attributes}, both written with {@link VariableInfoPersister}.
 */
public final class DetailedVariableInfoPersister extends JsonPersisterBase<DetailedVariableInfo> {
  /**
   * Single shared instance; the constructor is private.
   */
  public static final JsonPersister<DetailedVariableInfo> INSTANCE = new DetailedVariableInfoPersister();

  private static final FieldSpec<VariableInfo> INFO = new FieldSpec<>("info", VariableInfoPersister.INSTANCE);
  private static final FieldSpec<List<VariableInfo>> ATTRIBUTES =
      new FieldSpec<>("attributes", CollectionPersisters.listJsonPersister(VariableInfoPersister.INSTANCE));

  private DetailedVariableInfoPersister() {
  }

  @Override
  public JsonValue toJson(DetailedVariableInfo value) {
    JsonObject json = new JsonObject();
    // Writes info before attributes, under the keys "info" and "attributes".
    writeField(value.getInfo(), json, INFO);
    writeField(value.getAttributes(), json, ATTRIBUTES);
    return json;
  }

  @Override
  public DetailedVariableInfo fromJson(JsonValue value) {
    // Expects a JSON object; any other JSON value fails this cast with a ClassCastException.
    JsonObject json = (JsonObject) value;
    // Reads both fields back under the same keys that toJson wrote.
    return new DetailedVariableInfo(readField(json, INFO), readField(json, ATTRIBUTES));
  }
}
