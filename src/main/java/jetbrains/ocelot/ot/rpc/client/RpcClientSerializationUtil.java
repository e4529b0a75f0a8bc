package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.base.json.JsonArray;

/**
 * Static helpers only; it cannot be instantiated.
 */
public final class RpcClientSerializationUtil {
  /**
   * A routed call: the plain call, which a server reads as is, then the routing id in slot 6 for the
   * router in front of it.
   */
  public static JsonArray composeRoutingMessage(ClientRpcPersistentContext context, String routingId, RpcClientMessage message) {
    JsonArray json = message.compose(context);
    // Slot 6 comes after the six slots of the plain call, so slots 0 to 5 keep their meaning.
    json.add(routingId);
    return json;
  }

  private RpcClientSerializationUtil() {
  }
}
