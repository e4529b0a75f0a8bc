/*
 * Supplies JsonPersister instances for strings, booleans, numbers and enums, plus a wrapper that
 * adds null handling. Each plain persister casts the JSON value to the node type it expects, so a
 * value of another type fails with a ClassCastException. nullable checks for null first and
 * delegates otherwise.
 */
package jetbrains.datalore.base.json.persister;

import jetbrains.ocelot.base.json.JsonBoolean;
import jetbrains.ocelot.base.json.JsonNull;
import jetbrains.ocelot.base.json.JsonNumber;
import jetbrains.ocelot.base.json.JsonString;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;

/**
 * JSON persisters of plain values. Only the {@link #nullable} ones accept null.
 */
public final class JsonPersisters {
  public static final JsonPersister<String> STRING = new JsonPersister<String>() {
    @Override
    public JsonValue toJson(String value) {
      return new JsonString(value);
    }

    @Override
    public String fromJson(JsonValue value) {
      return ((JsonString) value).getStringValue();
    }
  };

  public static final JsonPersister<Boolean> BOOLEAN = new JsonPersister<Boolean>() {
    @Override
    public JsonValue toJson(Boolean value) {
      return new JsonBoolean(value);
    }

    @Override
    public Boolean fromJson(JsonValue value) {
      return ((JsonBoolean) value).getBooleanValue();
    }
  };

  public static final JsonPersister<Double> DOUBLE = new JsonPersister<Double>() {
    @Override
    public JsonValue toJson(Double value) {
      return new JsonNumber(value);
    }

    @Override
    public Double fromJson(JsonValue value) {
      return ((JsonNumber) value).getDoubleValue();
    }
  };

  public static final JsonPersister<Long> LONG = new JsonPersister<Long>() {
    @Override
    public JsonValue toJson(Long value) {
      return new JsonNumber(value);
    }

    @Override
    public Long fromJson(JsonValue value) {
      // The number is read as a double and then cast. A fraction is dropped toward zero, so 2.9
      // reads as 2, and integers beyond 2^53 in magnitude can come back rounded.
      return (long) ((JsonNumber) value).getDoubleValue();
    }
  };

  /**
   * One shared nullable string persister backs the two nullable-string helpers below.
   */
  private static final JsonPersister<String> NULLABLE_STRING = nullable(STRING);

  /**
   * Null is written as JSON null; JSON null and a missing value read back as null.
   */
  public static <T> JsonPersister<T> nullable(final JsonPersister<T> persister) {
    return new JsonPersister<T>() {
      @Override
      public JsonValue toJson(T value) {
        return value == null ? new JsonNull() : persister.toJson(value);
      }

      @Override
      public T fromJson(JsonValue value) {
        return value == null || value instanceof JsonNull ? null : persister.fromJson(value);
      }
    };
  }

  /**
   * Writes the constant's name.
   */
  public static <E extends Enum<E>> JsonPersister<E> forEnum(final Class<E> enumClass) {
    return new JsonPersister<E>() {
      @Override
      public JsonValue toJson(E value) {
        return new JsonString(value.name());
      }

      @Override
      public E fromJson(JsonValue value) {
        // Reads the name through STRING, so a non-string value fails on the cast. A name with no
        // matching constant makes Enum.valueOf throw IllegalArgumentException.
        return Enum.valueOf(enumClass, STRING.fromJson(value));
      }
    };
  }

  public static <T> Persister<T> toPersister(JsonPersister<T> persister) {
    // Returns the same object viewed as a Persister; its serialize and deserialize go through JSON
    // text.
    return persister;
  }

  public static JsonValue nullableStringToJson(String value) {
    return NULLABLE_STRING.toJson(value);
  }

  public static String nullableStringFromJson(JsonValue value) {
    return NULLABLE_STRING.fromJson(value);
  }

  private JsonPersisters() {
  }
}
