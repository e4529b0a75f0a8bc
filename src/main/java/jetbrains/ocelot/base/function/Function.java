package jetbrains.ocelot.base.function;

/**
 * Maps a value of one type to a value of another.
 */
public interface Function<ArgT, ResultT> {
  ResultT apply(ArgT value);
}
