/*
 * Holds one call's service, method and arguments, and turns them into the JSON array sent out. The
 * client kind and the arguments are encoded by the given persistent context.
 */
package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.rpc.CallId;

/**
 * One outgoing call with a fresh id.
 */
public final class RpcClientMessage {
  private final CallId myId = new CallId();
  private final String myServiceName;
  private final String myMethodName;
  private final Object[] myArgs;

  RpcClientMessage(String serviceName, String methodName, Object[] args) {
    myServiceName = serviceName;
    myMethodName = methodName;
    myArgs = args;
  }

  CallId getId() {
    return myId;
  }

  String getServiceName() {
    return myServiceName;
  }

  String getMethodName() {
    return myMethodName;
  }

  /**
   * [id, [kind, configuration?], service, method, number of arguments, arguments].
   */
  JsonArray compose(ClientRpcPersistentContext context) {
    JsonArray json = new JsonArray();
    json.add(myId.getId());
    json.add(context.composeConfiguration());
    json.add(myServiceName);
    json.add(myMethodName);
    // The count travels apart from the arguments, which are packed into one JSON text string in
    // the next slot.
    json.add(myArgs.length);
    json.add(context.serializeArguments(myArgs));
    return json;
  }
}
