package jetbrains.ocelot.ot.model.protocol.server;

/**
 * The time, in milliseconds, that accepted operations are marked with.
 */
public interface TimeSupplier {
  /**
   * The value is in milliseconds.
   */
  long get();
}
