/*
 * Builds a throwable of one type from a decoded message and cause, so ThrowablePersister can
 * rebuild exceptions whose constructors take different arguments.
 */
package jetbrains.ocelot.ot.rpc.persistence;

public interface ThrowableFactory<TypeT> {
  TypeT create(String message, Throwable cause);
}
