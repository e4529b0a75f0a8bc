package jetbrains.ocelot.base.function;

public final class Functions {
  private static final Predicate<Object> TRUE = value -> true;
  private static final Predicate<Object> FALSE = value -> false;

  @SuppressWarnings("unchecked")
  public static <ArgT> Predicate<ArgT> alwaysTrue() {
    return (Predicate<ArgT>) TRUE;
  }

  @SuppressWarnings("unchecked")
  public static <ArgT> Predicate<ArgT> alwaysFalse() {
    return (Predicate<ArgT>) FALSE;
  }

  private Functions() {
  }
}
