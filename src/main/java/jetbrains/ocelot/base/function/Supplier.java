package jetbrains.ocelot.base.function;

/**
 * Gives a value on each request.
 */
public interface Supplier<ValueT> {
  ValueT get();
}
