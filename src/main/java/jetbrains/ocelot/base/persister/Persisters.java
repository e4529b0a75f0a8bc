/*
 * Builds string persisters for numbers, booleans, strings and enums, most of them through
 * withDefault, which pairs a parse function and a format function with a default and a name used
 * in toString. The shared instances are created once in static fields and handed out by the
 * getters, while intPersister(int) and enumPersister build a new one on each call. nullable wraps
 * any persister so that null passes through in both directions without reaching it.
 */
package jetbrains.ocelot.base.persister;

import jetbrains.ocelot.base.function.Function;

/**
 * Persisters of plain values. A persister with a default writes both null and the default as null,
 * and reads null back as the default.
 */
public final class Persisters {
  /**
   * With a null default, serialize turns null into null and gives any other string back as itself,
   * and deserialize does the same.
   */
  private static final Persister<String> STRING = withDefault(null, s -> s, Object::toString, "string");
  private static final Persister<Integer> INT = intPersister(0);
  private static final Persister<Long> LONG = withDefault(0L, Long::parseLong, Object::toString, "long");
  private static final Persister<Double> DOUBLE = withDefault(0d, Double::parseDouble, Object::toString, "double");
  private static final Persister<Boolean> BOOLEAN = withDefault(false, Boolean::parseBoolean, Object::toString, "boolean");

  public static Persister<String> stringPersister() {
    return STRING;
  }

  public static Persister<Integer> intPersister() {
    return INT;
  }

  /**
   * Example with default 5: serialize(5) and serialize(null) both give null, serialize(7) gives
   * "7", and deserialize(null) gives 5.
   */
  public static Persister<Integer> intPersister(int defaultValue) {
    return withDefault(defaultValue, Integer::parseInt, Object::toString, "int");
  }

  public static Persister<Long> longPersister() {
    return LONG;
  }

  public static Persister<Double> doublePersister() {
    return DOUBLE;
  }

  public static Persister<Boolean> booleanPersister() {
    return BOOLEAN;
  }

  public static <E extends Enum<E>> Persister<E> enumPersister(final Class<E> enumClass, E defaultValue) {
    // Values are written by constant name; reading a name that is not a constant of enumClass
    // throws IllegalArgumentException from Enum.valueOf.
    return withDefault(defaultValue, s -> Enum.valueOf(enumClass, s), Enum::name, enumClass.getName());
  }

  /**
   * Null is written as null and read back as null; other values go through the given persister.
   */
  public static <T> Persister<T> nullable(final Persister<T> persister) {
    return new Persister<T>() {
      @Override
      public T deserialize(String value) {
        return value == null ? null : persister.deserialize(value);
      }

      @Override
      public String serialize(T value) {
        return value == null ? null : persister.serialize(value);
      }

      @Override
      public String toString() {
        return "nullable(" + persister + ")";
      }
    };
  }

  private static <T> Persister<T> withDefault(final T defaultValue, final Function<String, T> parse,
      final Function<T, String> format, final String name) {
    return new Persister<T>() {
      @Override
      public T deserialize(String value) {
        // Only null maps to the default; an empty string still goes to parse, and
        // Integer.parseInt, for example, throws NumberFormatException on it.
        return value == null ? defaultValue : parse.apply(value);
      }

      @Override
      public String serialize(T value) {
        return value == null || value.equals(defaultValue) ? null : format.apply(value);
      }

      @Override
      public String toString() {
        return name + "Persister[default = " + defaultValue + "]";
      }
    };
  }

  private Persisters() {
  }
}
