package jetbrains.datalore.base.json.persister;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;

/**
 * Maps values to JSON and back; as a {@link Persister} it works on the JSON text.
 */
public interface JsonPersister<T> extends Persister<T> {
  JsonValue toJson(T value);

  T fromJson(JsonValue value);

  @Override
  default String serialize(T value) {
    // serialize and deserialize round-trip only if fromJson reads back what toJson writes.
    return toJson(value).toString();
  }

  @Override
  default T deserialize(String value) {
    return fromJson(Json.parse(value));
  }
}
