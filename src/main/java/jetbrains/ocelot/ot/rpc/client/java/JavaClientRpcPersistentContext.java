package jetbrains.ocelot.ot.rpc.client.java;

import jetbrains.ocelot.ot.rpc.ClientKind;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.java.ClassGetterImpl;
import jetbrains.ocelot.ot.rpc.java.SerializablePersister;

/**
 * A JVM client: values with no persister of their own go by Java serialization, as on the server
 * for this kind.
 */
public class JavaClientRpcPersistentContext extends ClientRpcPersistentContext {
  public JavaClientRpcPersistentContext() {
    super(new ClassGetterImpl(), ClientKind.JAVA, null);
    // Any value type that has no persister of its own falls back to this one, so such values must
    // be Java-serializable.
    setDefaultPersister(new SerializablePersister());
  }
}
