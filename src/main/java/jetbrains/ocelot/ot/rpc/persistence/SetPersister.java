/*
 * Encodes any set as one prefix character followed by an inner persister's text: 'e' for EnumSet
 * instances, handled by the enum set persister, and 'a' for every other set, handled by the
 * generic one. Decoding reads the first character to choose the same branch and passes the rest
 * on.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import java.util.EnumSet;
import java.util.Set;

import jetbrains.ocelot.base.persister.Persister;

final class SetPersister implements Persister<Set<?>> {
  private static final char ENUM_SET_PREFIX = 'e';
  private static final char ANY_SET_PREFIX = 'a';
  private final Persister<Set<Object>> myGenericPersister;
  private final Persister<Set<? extends Enum<?>>> myEnumSetPersister;

  SetPersister(Persister<Set<Object>> genericPersister, Persister<Set<? extends Enum<?>>> enumSetPersister) {
    myGenericPersister = genericPersister;
    myEnumSetPersister = enumSetPersister;
  }

  @Override
  public Set<?> deserialize(String value) {
    // The value must be non-empty, because charAt(0) throws on an empty string; any prefix other
    // than 'e', 'a' included, goes to the generic persister.
    char prefix = value.charAt(0);
    String setString = value.substring(1);
    if (prefix == ENUM_SET_PREFIX) {
      return myEnumSetPersister.deserialize(setString);
    } else {
      return myGenericPersister.deserialize(setString);
    }
  }

  @Override
  public String serialize(Set<?> value) {
    if (value instanceof EnumSet) {
      // A char plus a String concatenates to text, not a numeric sum, because the right operand is
      // a String.
      return ENUM_SET_PREFIX + myEnumSetPersister.serialize((EnumSet<?>)value);
    }
    return ANY_SET_PREFIX + myGenericPersister.serialize((Set<Object>) value);
  }
}
