package jetbrains.ocelot.ot.rpc.routing;

/**
 * One of routable request interfaces, see {@link RoutableRpcService}.
 */
public interface RoutingKey {
  /**
   * Key used to route a request of this kind.
   */
  String getRoutingKey();
}
