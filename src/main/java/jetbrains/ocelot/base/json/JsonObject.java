package jetbrains.ocelot.base.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object that keeps its keys in insertion order. A null value is stored as JSON null;
 * {@link #getString(String)} gives null for a missing key and for JSON null.
 */
public final class JsonObject extends JsonValue {
  private final Map<String, JsonValue> myValues = new LinkedHashMap<>();

  public void put(String key, JsonValue value) {
    myValues.put(key, orNull(value));
  }

  public void put(String key, String value) {
    put(key, value == null ? null : new JsonString(value));
  }

  public void put(String key, int value) {
    put(key, new JsonNumber(value));
  }

  /**
   * Null when the key is missing.
   */
  public JsonValue get(String key) {
    return myValues.get(key);
  }

  public Set<String> keySet() {
    return myValues.keySet();
  }

  public String getString(String key) {
    JsonValue value = get(key);
    return value == null || value instanceof JsonNull ? null : ((JsonString) value).getStringValue();
  }

  public int getInt(String key) {
    return (int) ((JsonNumber) get(key)).getDoubleValue();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, JsonValue> e : myValues.entrySet()) {
      sb.append(sb.length() > 1 ? "," : "").append(JsonString.quote(e.getKey())).append(':').append(e.getValue());
    }
    return sb.append('}').toString();
  }
}
