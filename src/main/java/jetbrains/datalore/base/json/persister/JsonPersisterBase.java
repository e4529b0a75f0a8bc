package jetbrains.datalore.base.json.persister;

import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * Base of persisters that write a value as a JSON object, one key per {@link FieldSpec}.
 */
public abstract class JsonPersisterBase<T> implements JsonPersister<T> {
  protected <F> void writeField(F value, JsonObject json, FieldSpec<F> spec) {
    // The value goes to the field's persister as is, so a field that may be null needs a nullable
    // persister.
    json.put(spec.myKey, spec.myPersister.toJson(value));
  }

  /**
   * Null when the key is missing.
   */
  protected <F> F readField(JsonObject json, FieldSpec<F> spec) {
    return readField(json, spec, null);
  }

  protected <F> F readField(JsonObject json, FieldSpec<F> spec, F defaultIfAbsent) {
    // Only a missing key gives the default; a JSON null is passed on to the field's persister.
    JsonValue value = json.get(spec.myKey);
    return value == null ? defaultIfAbsent : spec.myPersister.fromJson(value);
  }

  public static final class FieldSpec<F> {
    private final String myKey;
    private final JsonPersister<F> myPersister;

    public FieldSpec(String key, JsonPersister<F> persister) {
      myKey = key;
      myPersister = persister;
    }
  }
}
