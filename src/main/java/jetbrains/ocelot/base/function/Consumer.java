package jetbrains.ocelot.base.function;

/**
 * Takes a value and returns nothing.
 */
public interface Consumer<ArgT> {
  void accept(ArgT item);
}
