/*
 * Wraps every non-null value as a JSON object holding its runtime class name and the string
 * RpcPersister produces for that class, and unwraps such objects back into values. Null travels as
 * a JSON null. Subclasses call the protected serialize, while deserialize is public. Persisters
 * registered here, or the default persister, decide how each class becomes a string.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonNull;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.rpc.ClassGetter;

public abstract class RpcPersistentContext {
  private static final String SERIALIZED_VALUE = "serializedValue";
  private static final String VALUE_CLASS_NAME = "valueClassName";

  private final RpcPersister myPersister;

  /**
   * For example a java.lang.Integer whose persister yields "5" becomes {"serializedValue": "5",
   * "valueClassName": "java.lang.Integer"}.
   */
  private static JsonValue toJsonValue(SerializedRecord serializedRecord) {
    String serializedValue = serializedRecord.getSerializedValue();
    String valueClassName = serializedRecord.getValueClassName();
    JsonObject jsonObject = new JsonObject();
    jsonObject.put(SERIALIZED_VALUE, serializedValue);
    jsonObject.put(VALUE_CLASS_NAME, valueClassName);
    return jsonObject;
  }

  private static SerializedRecord toSerializedRecord(JsonValue jsonValue) {
    SerializedRecord serializedRecord;
    // JSON null becomes a record with both fields null, which deserialize turns into null; any
    // type other than null or an object is rejected.
    if (jsonValue instanceof JsonNull) {
      serializedRecord = new SerializedRecord(null, null);
    } else if (jsonValue instanceof JsonObject) {
      JsonObject jsonObject = (JsonObject) jsonValue;
      String serializedValue = jsonObject.getString(SERIALIZED_VALUE);
      String valueClassName = jsonObject.getString(VALUE_CLASS_NAME);
      serializedRecord = new SerializedRecord(serializedValue, valueClassName);
    } else {
      throw new IllegalArgumentException("Invalid json argument=" + jsonValue);
    }
    return serializedRecord;
  }

  protected RpcPersistentContext(ClassGetter getter) {
    myPersister = new RpcPersister(getter);
    // Collection persisters are registered up front, before any caller adds its own through
    // register.
    myPersister.registerCollectionsPersisters();
  }

  public <TypeT> void register(Class<TypeT> cl, Persister<TypeT> persister) {
    myPersister.register(cl, persister);
  }

  public void setDefaultPersister(Persister<Object> persister) {
    myPersister.setDefaultPersister(persister);
  }

  /**
   * Serialization is keyed by the runtime class name of the value, which is also what deserialize
   * later uses to pick the persister.
   */
  protected final JsonValue serialize(Object value) {
    String valueClassName = value == null ? null : value.getClass().getName();
    if (valueClassName == null) {
      if (value != null) {
        throw new IllegalArgumentException("No class for value=" + value);
      }
      return new JsonNull();
    }
    String serializedValue = myPersister.serialize(valueClassName, value);
    return toJsonValue(new SerializedRecord(serializedValue, valueClassName));
  }

  public final Object deserialize(JsonValue jsonValue) {
    SerializedRecord serializedRecord = toSerializedRecord(jsonValue);
    String serializedValue = serializedRecord.getSerializedValue();
    String valueClassName = serializedRecord.getValueClassName();
    // A missing class name is accepted only when the value is missing too, and then reads as null;
    // a value without a class throws.
    if (valueClassName == null) {
      if (serializedValue != null) {
        throw new IllegalArgumentException("No class for jsonValue=" + serializedValue);
      }
      return null;
    }
    return myPersister.deserialize(valueClassName, serializedValue);
  }

  /**
   * Exposes RpcPersister's JSON array persister to subclasses.
   */
  protected final Persister<JsonArray> getJsonArrayPersister() {
    return myPersister.getJsonArrayPersister();
  }

  /**
   * Pairs a serialized string with its class name; both are null for a null value.
   */
  private static final class SerializedRecord {
    private final String mySerializedValue;
    private final String myValueClassName;

    private SerializedRecord(String serializedValue, String valueClassName) {
      mySerializedValue = serializedValue;
      myValueClassName = valueClassName;
    }

    private String getSerializedValue() {
      return mySerializedValue;
    }

    private String getValueClassName() {
      return myValueClassName;
    }
  }
}
