package jetbrains.ocelot.base.json;

/**
 * A JSON value; {@link #toString()} gives its JSON text.
 */
public abstract class JsonValue {
  static JsonValue orNull(JsonValue value) {
    return value == null ? new JsonNull() : value;
  }
}
