package jetbrains.ocelot.base.function;

/**
 * Tells whether a value fits.
 */
public interface Predicate<ArgT> {
  boolean test(ArgT value);
}
