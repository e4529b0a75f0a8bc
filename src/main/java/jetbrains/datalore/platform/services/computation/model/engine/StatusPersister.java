/*
 * Writes a Status as a JSON object holding its message plus a type tag: "comp" for
 * NotebookComputationStatus and "python" for PythonStatus. Reading dispatches on that tag to the
 * matching enum's fromMessage, so the message text is what identifies the constant.
 */
package jetbrains.datalore.platform.services.computation.model.engine;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.computation.status.NotebookComputationStatus;
import jetbrains.datalore.platform.services.computation.status.Status;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class StatusPersister<T extends Status> extends JsonPersisterBase<T> {
  private static final String COMPUTATION_TYPE = "comp";
  private static final String PYTHON_TYPE = "python";

  /**
   * The message is stored under the key "myName"; reading and writing share this spec, so the key
   * must stay the same for stored data to read back.
   */
  private final FieldSpec<String> myMessageFieldSpec = new FieldSpec<>("myName", JsonPersisters.STRING);
  private final FieldSpec<String> myTypeFieldSpec = new FieldSpec<>("myType", JsonPersisters.STRING);

  @Override
  public JsonValue toJson(T value) {
    JsonObject map = new JsonObject();
    if (value == null) {
      return map;
    }
    String type;
    if (value instanceof NotebookComputationStatus) {
      type = COMPUTATION_TYPE;
    } else if (value instanceof PythonStatus) {
      type = PYTHON_TYPE;
    } else {
      // A Status of any kind other than the two known ones produces null rather than an object,
      // while a null status produces an empty object.
      return null;
    }
    writeField(value.getMessage(), map, myMessageFieldSpec);
    writeField(type, map, myTypeFieldSpec);
    return map;
  }

  @Override
  public T fromJson(JsonValue value) {
    JsonObject map = (JsonObject) value;
    String type = readField(map, myTypeFieldSpec, "");
    String message = readField(map, myMessageFieldSpec, "");
    // An empty object, such as the one written for a null status, has no type, reads as "", and so
    // returns null; a known type with an unknown message returns that enum's fallback from
    // fromMessage, e.g. PythonStatus.NONE.
    if (COMPUTATION_TYPE.equals(type)) {
      return (T)NotebookComputationStatus.fromMessage(message);
    }
    if (PYTHON_TYPE.equals(type)) {
      return (T)PythonStatus.fromMessage(message);
    }
    return null;
  }

}
