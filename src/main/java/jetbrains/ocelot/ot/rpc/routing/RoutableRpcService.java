/*
 * Marker interface extending RpcService that adds no methods of its own.
 */
package jetbrains.ocelot.ot.rpc.routing;

import jetbrains.ocelot.ot.rpc.RpcService;

public interface RoutableRpcService extends RpcService {
}
