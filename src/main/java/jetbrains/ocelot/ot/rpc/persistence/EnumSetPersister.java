/*
 * Persists a set of enum constants as a JSON array holding the enum's class name and a nested
 * array of ordinals, and an empty set as an empty array. Restoring looks the class up through
 * RpcPersister and rebuilds an EnumSet from the constants at those ordinals, so the stored form
 * depends on the order in which the constants are declared.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.persister.Persister;

final class EnumSetPersister implements Persister<Set<? extends Enum<?>>> {
  private static final Logger LOG = Logger.getLogger(EnumSetPersister.class.getName());
  private final Persister<JsonArray> myJsonArrayPersister = new JsonValuePersister<JsonArray>();
  private final RpcPersister myRpcPersister;

  EnumSetPersister(RpcPersister rpcPersister) {
    myRpcPersister = rpcPersister;
  }

  @Override
  public String serialize(Set<? extends Enum<?>> value) {
    return myJsonArrayPersister.serialize(store(value));
  }

  private JsonArray store(Set<? extends Enum<?>> values) {
    // An empty set has no element to take the class from, so it is written as [].
    if (values.isEmpty()) {
      return new JsonArray();
    }
    JsonArray jsonValues = new JsonArray();
    String enumClassName = null;
    for (Enum<?> v : values) {
      if (enumClassName == null) {
        // The class name is taken from the first element only, so all elements are assumed to
        // share one enum class; the declaring class, since a constant with a body has a class of
        // its own.
        enumClassName = v.getDeclaringClass().getName();
      }
      // For an enum A, B, C, D the set {B, D} is stored as [className, [1, 3]].
      jsonValues.add(v.ordinal());
    }
    JsonArray result = new JsonArray();
    result.add(enumClassName);
    result.add(jsonValues);
    return result;
  }

  @Override
  public Set<? extends Enum<?>> deserialize(String value) {
    JsonArray json = myJsonArrayPersister.deserialize(value);
    if (json.size() == 0) {
      // The empty form reads back as an immutable empty set, not an EnumSet.
      return Collections.emptySet();
    }
    String enumClassName = json.getString(0);
    JsonArray values = json.getArray(1);
    return restore(enumClassName, values);
  }

  @SuppressWarnings("unchecked")
  private Set<? extends Enum<?>> restore(String enumClassName, JsonArray jsonValues) {
    Class<?> classByName = myRpcPersister.getClassByName(enumClassName);
    // An unknown or non-enum class yields null rather than an exception.
    if (classByName == null || !classByName.isEnum()) {
      return null;
    }
    Class<? extends Enum<?>> enumClass = (Class<? extends Enum<?>>)classByName;
    Enum<?>[] allValues = enumClass.getEnumConstants();
    // Compares the number of stored ordinals with the number of constants; each ordinal is then
    // used directly as an index into allValues.
    if (jsonValues.size() > allValues.length) {
      LOG.severe("Enum has less values than json: " + enumClassName + " " + Arrays.toString(allValues) + " vs. " + jsonValues);
      return null;
    }
    Set<Enum<?>> result = EnumSet.noneOf((Class) enumClass);
    for (int i = 0; i < jsonValues.size(); i++) {
      result.add(allValues[jsonValues.getInt(i)]);
    }
    return result;
  }
}
