/*
 * Encodes a throwable as a JSON object holding its message, its stack trace as an array of encoded
 * elements, and, when it has a cause, the cause's class name and encoded text. The cause goes
 * through the shared RpcPersister under that class name, so a chain of causes recurses through
 * whichever persister is registered for each type. Decoding builds the object with the factory
 * first and applies the stored stack trace afterwards, replacing the trace the new object was
 * created with.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;

public class ThrowablePersister<TypeT extends Throwable> implements Persister<TypeT> {
  private static final String STACK_TRACE = "stackTrace";
  private static final String MESSAGE = "message";
  private static final String CAUSE_VALUE = "causeValue";
  private static final String CAUSE_TYPE = "causeType";
  private final Persister<StackTraceElement> myStackTraceElementPersister = new StackTraceElementPersister();
  private final ThrowableFactory<TypeT> myThrowableFactory;
  private final RpcPersister myRpcPersister;

  public ThrowablePersister(ThrowableFactory<TypeT> throwableFactory, RpcPersister rpcPersister) {
    myThrowableFactory = throwableFactory;
    myRpcPersister = rpcPersister;
  }

  @Override
  public TypeT deserialize(String value) {
    final JsonObject json = (JsonObject)Json.parse(value);
    final String message = json.getString(MESSAGE);
    final String causeValue = json.getString(CAUSE_VALUE);
    final String causeType = json.getString(CAUSE_TYPE);
    // A cause is decoded only when its type was written; serialize writes the type and value keys
    // together or not at all.
    Throwable cause = causeType != null ? (Throwable) myRpcPersister.deserialize(causeType, causeValue) : null;
    final TypeT result = myThrowableFactory.create(message, cause);
    StackTraceElement[] stackTrace = deserializeStackTrace(json.get(STACK_TRACE));
    // Only a missing or non-array stackTrace leaves the trace the factory produced; an empty array
    // sets an empty trace.
    if (stackTrace != null) {
      result.setStackTrace(stackTrace);
    }
    return result;
  }

  @Override
  public String serialize(TypeT value) {
    final JsonObject json = new JsonObject();
    json.put(STACK_TRACE, serializeStackTrace(value.getStackTrace()));
    json.put(MESSAGE, value.getMessage());
    if (value.getCause() != null) {
      Throwable cause = value.getCause();
      // Uses the cause's runtime class, so an IllegalStateException cause is stored under
      // "java.lang.IllegalStateException", and an unregistered type goes to the default persister.
      final String className = cause.getClass().getName();
      json.put(CAUSE_TYPE, className);
      json.put(CAUSE_VALUE, myRpcPersister.serialize(className, cause));
    }
    return json.toString();
  }

  private JsonArray serializeStackTrace(StackTraceElement[] stackTrace) {
    final JsonArray json = new JsonArray();
    for (StackTraceElement stackTraceElement : stackTrace) {
      // Each element is added as its own JSON text string inside this array, not as a nested
      // array, which is why deserializeStackTrace reads it back with getString.
      json.add(myStackTraceElementPersister.serialize(stackTraceElement));
    }
    return json;
  }

  private StackTraceElement[] deserializeStackTrace(JsonValue value) {
    if (!(value instanceof JsonArray)) {
      return null;
    }
    final JsonArray json = (JsonArray)value;
    final StackTraceElement[] elements = new StackTraceElement[json.size()];
    for (int i = 0; i < json.size(); i++) {
      elements[i] = myStackTraceElementPersister.deserialize(json.getString(i));
    }
    return elements;
  }
}
