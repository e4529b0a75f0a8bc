/*
 * Turns a value into Base64 text of its Java serialization stream and back again. Both directions
 * map null to null and wrap stream failures in IllegalArgumentException.
 */
package jetbrains.ocelot.ot.rpc.java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import jetbrains.ocelot.base.persister.Persister;

/**
 * Java serialization written as Base64 text; null stays null.
 */
public class SerializablePersister implements Persister<Object> {
  @Override
  public Object deserialize(String value) {
    if (value == null) {
      return null;
    }
    // Text that is not valid Base64 makes the decoder throw IllegalArgumentException itself.
    // readObject also needs the value's class on this JVM, or it fails with
    // ClassNotFoundException.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Failed to deserialize " + value, e);
    }
  }

  @Override
  public String serialize(Object value) {
    if (value == null) {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // A value that is not Serializable throws NotSerializableException here, which is an
      // IOException and so is rethrown as IllegalArgumentException.
      out.writeObject(value);
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to serialize " + value, e);
    }
    // The bytes are read only after try-with-resources has closed the stream, because closing
    // flushes the data still held in its buffer.
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }
}
