package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.rpc.ClassGetter;
import jetbrains.ocelot.ot.rpc.ClientKind;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

/**
 * Client side of the value encoding; it also names the client kind the server reads from slot 1 of
 * each call.
 */
public class ClientRpcPersistentContext extends RpcPersistentContext {
  private final ClientKind myKind;
  private final String myConfiguration;

  /**
   * The configuration is optional and goes to the server's per-call persister of this kind.
   */
  public ClientRpcPersistentContext(ClassGetter getter, ClientKind kind, String configuration) {
    super(getter);
    myKind = kind;
    myConfiguration = configuration;
  }

  /**
   * Slot 1 of a call: [kind] or [kind, configuration].
   */
  JsonArray composeConfiguration() {
    JsonArray config = new JsonArray();
    // name() gives the constant as declared, which ClientKind.get reads back with valueOf.
    config.add(myKind.name());
    // A null configuration adds nothing, so the array then has one element.
    if (myConfiguration != null) {
      config.add(myConfiguration);
    }
    return config;
  }

  /**
   * The JSON text of the array of value records, one per argument.
   */
  String serializeArguments(Object[] args) {
    JsonArray values = new JsonArray();
    for (Object arg : args) {
      // Each argument is encoded by the inherited serialize, keeping argument order.
      values.add(serialize(arg));
    }
    // The records go out as one JSON string rather than a nested array, so the receiver parses
    // them a second time.
    return getJsonArrayPersister().serialize(values);
  }
}
