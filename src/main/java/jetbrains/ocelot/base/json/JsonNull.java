package jetbrains.ocelot.base.json;

public final class JsonNull extends JsonValue {
  @Override
  public String toString() {
    return "null";
  }
}
