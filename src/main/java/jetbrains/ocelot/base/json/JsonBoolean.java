package jetbrains.ocelot.base.json;

public final class JsonBoolean extends JsonValue {
  private final boolean myValue;

  public JsonBoolean(boolean value) {
    myValue = value;
  }

  public boolean getBooleanValue() {
    return myValue;
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }
}
