package jetbrains.ocelot.ot.rpc;

import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

/**
 * Builds instances of one service and registers the persisters of the values it exchanges.
 */
public interface RpcServiceFactory<ServiceT extends RpcService> {
  /**
   * The interface that calls to this service are dispatched on.
   */
  Class<ServiceT> getServiceInterface();

  ServiceT createService();

  /**
   * Called so the context can encode and decode the values this service exchanges.
   */
  void registerPersisters(RpcPersistentContext context);
}
