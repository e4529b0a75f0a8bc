package jetbrains.ocelot.base.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array; a null string or value is added as JSON null, and {@link #getString(int)} reads
 * JSON null back as null.
 */
public final class JsonArray extends JsonValue implements Iterable<JsonValue> {
  private final List<JsonValue> myValues = new ArrayList<>();

  public void add(JsonValue value) {
    myValues.add(orNull(value));
  }

  public void add(String value) {
    add(value == null ? null : new JsonString(value));
  }

  public void add(double value) {
    add(new JsonNumber(value));
  }

  public void add(boolean value) {
    add(new JsonBoolean(value));
  }

  public int size() {
    return myValues.size();
  }

  public JsonValue get(int index) {
    return myValues.get(index);
  }

  public String getString(int index) {
    JsonValue value = get(index);
    return value instanceof JsonNull ? null : ((JsonString) value).getStringValue();
  }

  public int getInt(int index) {
    return (int) ((JsonNumber) get(index)).getDoubleValue();
  }

  public boolean getBoolean(int index) {
    return ((JsonBoolean) get(index)).getBooleanValue();
  }

  public JsonArray getArray(int index) {
    return (JsonArray) get(index);
  }

  @Override
  public Iterator<JsonValue> iterator() {
    return myValues.iterator();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (JsonValue value : myValues) {
      sb.append(sb.length() > 1 ? "," : "").append(value);
    }
    return sb.append(']').toString();
  }
}
