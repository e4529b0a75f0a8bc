package jetbrains.ocelot.base.observable.collections;

public class DataloreIndexOutOfBoundsException extends IndexOutOfBoundsException {
  public DataloreIndexOutOfBoundsException(String message) {
    super(message);
  }
}
