package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.ot.rpc.RpcService;

/**
 * The client stubs of one endpoint, by service interface.
 */
public interface RpcServiceContainer {
  <ServiceT extends RpcService> void register(Class<ServiceT> serviceClass, ServiceT service);

  /**
   * Null for a service that is not registered.
   */
  <ServiceT extends RpcService> ServiceT getService(Class<ServiceT> serviceClass);

  /**
   * Takes any class, so it can be asked about classes that are not services.
   */
  boolean isRegistered(Class<?> serviceClass);
}
