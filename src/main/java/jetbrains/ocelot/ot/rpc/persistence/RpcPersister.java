/*
 * Maps class names to persisters so RPC values can be turned into strings and back. The
 * constructor fills a name-keyed table with built-in persisters for strings, boxed and primitive
 * numbers and booleans, float, void, JSON values and a set of exception types, and
 * registerCollectionsPersisters adds list and set handlers when called. serialize and deserialize
 * both find a persister by class name through getPersister, fall back to the persister given to
 * setDefaultPersister, and throw when neither exists. Each throwable persister holds a reference
 * back to this object, so nested causes go through the same lookup.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonParsingException;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.rpc.ClassGetter;
import jetbrains.ocelot.ot.rpc.RpcException;
import jetbrains.ocelot.ot.rpc.RpcImplementationException;

final class RpcPersister {
  /**
   * Kept in a field so getJsonArrayPersister hands out the same instance that is registered for
   * JsonArray.
   */
  private final Persister<JsonArray> myJsonArrayPersister = new JsonValuePersister<>();
  private final ClassGetter myGetter;
  /**
   * Keyed by Class.getName() strings, so a primitive and its box need separate entries, e.g. "int"
   * and "java.lang.Integer".
   */
  private final Map<String, Persister<?>> myPersisters = new HashMap<>();
  private static final Logger LOG = Logger.getLogger(RpcPersister.class.getName());

  private static void assertNotNull(Persister<?> persister, String className) {
    if (persister == null) {
      throw new IllegalStateException("Null persister for class=" + className);
    }
  }

  private static void assertNotNull(String className) {
    if (className == null) {
      throw new IllegalArgumentException("Null className");
    }
  }

  /**
   * Used for any class name missing from myPersisters; it stays null until setDefaultPersister
   * runs, and until then lookups of unregistered names throw.
   */
  private Persister<Object> myDefaultPersister;

  /**
   * The getter may be null, in which case getClassByName returns null for every name.
   */
  RpcPersister(ClassGetter getter) {
    myGetter = getter;
    register(String.class, Persisters.stringPersister());
    register(Integer.class, Persisters.intPersister());
    register(int.class, Persisters.intPersister());
    register(Long.class, Persisters.longPersister());
    register(long.class, Persisters.longPersister());
    register(Double.class, Persisters.doublePersister());
    register(double.class, Persisters.doublePersister());
    register(Boolean.class, Persisters.booleanPersister());
    register(boolean.class, Persisters.booleanPersister());
    FloatPersister floatPersister = new FloatPersister();
    register(Float.class, floatPersister);
    register(float.class, floatPersister);
    VoidPersister voidPersister = new VoidPersister();
    register(Void.class, voidPersister);
    register(void.class, voidPersister);
    register(JsonArray.class, myJsonArrayPersister);
    register(JsonObject.class, new JsonValuePersister());
    // Each throwable persister receives this object so it can encode and decode the cause through
    // the shared table.
    register(IllegalArgumentException.class, new ThrowablePersister<>(IllegalArgumentException::new, this));
    register(IllegalStateException.class, new ThrowablePersister<>(IllegalStateException::new, this));
    register(RuntimeException.class, new ThrowablePersister<>(RuntimeException::new, this));
    // The factory ignores the decoded cause, so a rebuilt IndexOutOfBoundsException carries only
    // the message.
    register(IndexOutOfBoundsException.class, new ThrowablePersister<>((msg, cause) -> new IndexOutOfBoundsException(msg), this));
    register(RpcImplementationException.class, new ThrowablePersister<>(RpcImplementationException::new, this));
    register(JsonParsingException.class, new ThrowablePersister<>(JsonParsingException::new, this));
    register(Throwable.class, new ThrowablePersister<>(Throwable::new, this));
    // The rejection reason is the last word of the message.
    register(OtRejectionException.class, new ThrowablePersister<>((msg, cause) -> new OtRejectionException(RejectionReason.valueOf(msg.substring(msg.lastIndexOf(' ') + 1))), this));
    register(RpcException.class, new ThrowablePersister<>(RpcException::new, this));
    // These nested RpcException types are rebuilt with no-argument constructors, so the message
    // and cause read from the wire are not passed on; ThrowablePersister still restores the stack
    // trace.
    register(RpcException.NoServiceFoundException.class, new ThrowablePersister<>((msg, cause) -> new RpcException.NoServiceFoundException(), this));
    register(RpcException.NoMethodFoundException.class, new ThrowablePersister<>((msg, cause) -> new RpcException.NoMethodFoundException(), this));
    register(RpcException.MethodReturningNotAsyncException.class, new ThrowablePersister<>((msg, cause) -> new RpcException.MethodReturningNotAsyncException(), this));
    register(RpcException.MethodInvocationException.class, new ThrowablePersister<>((msg, cause) -> new RpcException.MethodInvocationException(), this));
    register(RpcException.IllegalMethodAccessException.class, new ThrowablePersister<>((msg, cause) -> new RpcException.IllegalMethodAccessException(), this));
  }

  Persister<JsonArray> getJsonArrayPersister() {
    return myJsonArrayPersister;
  }

  /**
   * Kept apart from the constructor, so list and set classes resolve to the default persister, or
   * fail, until this runs; the collection persisters are given this object.
   */
  void registerCollectionsPersisters() {
    final Persister<ArrayList<Object>> arrayListPersister = Persisters.nullable(new CollectionPersister<Object, ArrayList<Object>>(this) {
      @Override
      protected ArrayList<Object> create() {
        return new ArrayList<>();
      }
    });
    register(ArrayList.class, arrayListPersister);
    // JDK-internal list classes from Arrays.asList, Collections.singletonList and
    // Collections.emptyList are registered by their runtime names and all decode as a plain
    // ArrayList.
    register("java.util.Arrays$ArrayList", arrayListPersister);
    register("java.util.Collections$SingletonList", arrayListPersister);
    register("java.util.Collections$EmptyList", arrayListPersister);

    // Not wrapped in nullable itself, because the SetPersister built around it is wrapped instead.
    final Persister<Set<Object>> hashSetPersister = new CollectionPersister<Object, Set<Object>>(this) {
      @Override
      protected Set<Object> create() {
        return new HashSet<>();
      }
    };
    final EnumSetPersister enumSetPersister = new EnumSetPersister(this);
    // One SetPersister serves plain and enum sets and picks between them by a one-letter prefix,
    // so every set class below decodes either as a HashSet or through EnumSetPersister.
    final Persister<Set<?>> setPersister = Persisters.nullable(new SetPersister(hashSetPersister, enumSetPersister));
    register(HashSet.class.getName(), setPersister);
    register("java.util.Collections$SingletonSet", setPersister);
    register("java.util.Collections$UnmodifiableSet", setPersister);
    register("java.util.EnumSet$EnumSetImpl", setPersister);
    register("java.util.RegularEnumSet", setPersister);
    register("java.util.JumboEnumSet", setPersister);
  }

  void setDefaultPersister(Persister<Object> defaultPersister) {
    myDefaultPersister = defaultPersister;
  }

  String serialize(String className, Object value) {
    assertNotNull(className);
    if (value instanceof Exception) {
      ((Exception)value).printStackTrace();
    }
    Persister<Object> persister = getPersister(className);
    return persister.serialize(value);
  }

  Object deserialize(String className, String value) {
    assertNotNull(className);
    Persister<?> persister = getPersister(className);
    return persister.deserialize(value);
  }

  /**
   * Returns the entry for the exact name, else the default. The unchecked cast means a mismatch
   * between className and the value's type shows up only inside the chosen persister. Example:
   * "java.lang.Long" finds the long persister, while an unregistered name returns
   * myDefaultPersister, or throws IllegalStateException while that is null.
   */
  private <TypeT> Persister<TypeT> getPersister(String className) {
    Persister<TypeT> persister;
    if (myPersisters.containsKey(className)) {
      persister = (Persister<TypeT>)myPersisters.get(className);
    } else {
      if (myDefaultPersister == null) {
        throw new IllegalStateException("default persister is null for " + className);
      }
      persister = (Persister<TypeT>)myDefaultPersister;
    }
    assertNotNull(persister, className);
    return persister;
  }

  /**
   * Builds and registers an enum persister when the name resolves to an enum class, and returns
   * null when the class is not found or is not an enum.
   */
  private <EnumT extends Enum<EnumT>> Persister<EnumT> getEnumPersister(String className) {
    Class<?> classByName = getClassByName(className);
    if (classByName != null && classByName.isEnum()) {
      Class<EnumT> enumClass = (Class<EnumT>)classByName;
      Persister<EnumT> persister = Persisters.enumPersister(enumClass, null);
      register(enumClass, persister);
      return persister;
    }
    return null;
  }

  /**
   * Exceptions from the getter are logged and turned into null, so callers only ever see "not
   * found".
   */
  Class<?> getClassByName(String className) {
    if (myGetter == null) {
      return null;
    }

    try {
      return myGetter.get(className);
    } catch (RuntimeException e) {
      LOG.log(Level.SEVERE, "Failed to get persister for class=" + className, e);
      return null;
    }
  }

  /**
   * Rejects null names and persisters; a duplicate name is allowed, logged, and replaces the
   * earlier entry.
   */
  private void register(String className, Persister<?> persister) {
    assertNotNull(className);
    assertNotNull(persister, className);
    if (myPersisters.containsKey(className)) {
      LOG.info("Override persister for class=" + className);
    }
    myPersisters.put(className, persister);
  }

  <TypeT> void register(Class<TypeT> cl, Persister<? extends TypeT> persister) {
    // Uses the JVM binary name, so nested classes register with a '$', e.g.
    // RpcException$NoServiceFoundException.
    register(cl.getName(), persister);
  }
}
