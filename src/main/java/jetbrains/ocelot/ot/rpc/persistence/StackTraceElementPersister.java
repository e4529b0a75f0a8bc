/*
 * Encodes a stack trace element as a four-item JSON array of class name, method name, file name
 * and line number, and rebuilds it by reading the same positions.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.persister.Persister;

public class StackTraceElementPersister implements Persister<StackTraceElement> {
  @Override
  public StackTraceElement deserialize(String value) {
    final JsonArray json = (JsonArray)Json.parse(value);
    return new StackTraceElement(
        json.getString(0),
        json.getString(1),
        json.getString(2),
        json.getInt(3)
    );
  }

  @Override
  public String serialize(StackTraceElement value) {
    final JsonArray json = new JsonArray();
    // Null names are written as empty strings, so after a round trip a missing file name comes
    // back as "" rather than null; the line number is written unchanged, negative values included.
    json.add(value.getClassName() != null ? value.getClassName() : "");
    json.add(value.getMethodName() != null ? value.getMethodName() : "");
    json.add(value.getFileName() != null ? value.getFileName() : "");
    json.add(value.getLineNumber());
    return json.toString();
  }
}
