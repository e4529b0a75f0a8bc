package jetbrains.ocelot.base.json;

public class JsonParsingException extends RuntimeException {
  public JsonParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
