package jetbrains.ocelot.base.persister;

/**
 * Turns values into strings and back.
 */
public interface Persister<T> {
  /**
   * May receive null; the persisters in Persisters read null back as their default.
   */
  T deserialize(String value);

  /**
   * May return null; the persisters in Persisters write null for null and for their default.
   */
  String serialize(T value);
}
