/*
 * Converts one variable to and from a JSON object of three string fields. Only the name uses the
 * plain string persister; the type and the value use its nullable form.
 */
package jetbrains.datalore.platform.services.computation.model.variableView;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * A variable as an object {name, type, value}; type and value may be null.
 */
public final class VariableInfoPersister extends JsonPersisterBase<VariableInfo> {
  /**
   * Shared single instance, also used by the detailed variable persister for its nested fields.
   */
  public static final JsonPersister<VariableInfo> INSTANCE = new VariableInfoPersister();

  private static final FieldSpec<String> NAME = new FieldSpec<>("name", JsonPersisters.STRING);
  private static final FieldSpec<String> TYPE = new FieldSpec<>("type", JsonPersisters.nullable(JsonPersisters.STRING));
  private static final FieldSpec<String> VALUE = new FieldSpec<>("value", JsonPersisters.nullable(JsonPersisters.STRING));

  private VariableInfoPersister() {
  }

  @Override
  public JsonValue toJson(VariableInfo value) {
    JsonObject json = new JsonObject();
    writeField(value.getName(), json, NAME);
    writeField(value.getType(), json, TYPE);
    writeField(value.getValue(), json, VALUE);
    // For a variable x of type int with value 1, the object holds name "x", type "int" and value
    // "1".
    return json;
  }

  @Override
  public VariableInfo fromJson(JsonValue value) {
    // Any JSON value other than an object fails this cast.
    JsonObject json = (JsonObject) value;
    return new VariableInfo(readField(json, NAME), readField(json, TYPE), readField(json, VALUE));
  }
}
