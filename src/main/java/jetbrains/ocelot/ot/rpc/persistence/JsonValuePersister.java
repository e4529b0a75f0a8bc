/*
 * Persists any JSON value as its text form and parses it back with Json.parse.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;

public final class JsonValuePersister<JsonT extends JsonValue> implements Persister<JsonT> {
  public JsonT deserialize(String value) {
    // The cast is unchecked, so a parsed value of another JSON type fails only where the caller
    // uses it.
    return (JsonT) Json.parse(value);
  }

  public String serialize(JsonT value) {
    return value.toString();
  }

  @Override
  public String toString() {
    return "jsonPersister";
  }
}
