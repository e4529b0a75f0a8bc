/*
 * Keeps a map from each registered service class to its service and, before storing a service,
 * gives it this container's client and connection-status property if it implements the matching
 * interface. Lookups cast the stored value to the class they ask for.
 */
package jetbrains.ocelot.ot.rpc.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.ot.rpc.RpcService;

/**
 * Hands each registered stub the endpoint's client and connection status.
 */
public class RpcServiceContainerImpl implements RpcServiceContainer {
  private final RpcClient myClient;
  private final ReadableProperty<Boolean> myConnected;
  /**
   * Keyed by the class passed to register, not by the service's runtime class, so getService must
   * ask with that same class. ConcurrentHashMap rejects null, so a null class or service throws
   * NullPointerException.
   */
  private final Map<Class<?>, RpcService> myServices = new ConcurrentHashMap<>();

  public RpcServiceContainerImpl(RpcClient client, ReadableProperty<Boolean> connected) {
    myClient = client;
    myConnected = connected;
  }

  @Override
  public <ServiceT extends RpcService> void register(Class<ServiceT> serviceClass, ServiceT service) {
    // Both injections happen before put, so a service returned by getService already has its
    // client and status.
    if (service instanceof ClientRpcService) {
      ((ClientRpcService) service).setClient(myClient);
    }
    if (service instanceof RpcServiceWithConnectionStatus) {
      ((RpcServiceWithConnectionStatus) service).setConnected(myConnected);
    }
    // Registering again under the same class replaces the earlier service.
    myServices.put(serviceClass, service);
  }

  @Override
  public <ServiceT extends RpcService> ServiceT getService(Class<ServiceT> serviceClass) {
    // Class.cast passes null through, so an unregistered class gives null rather than an
    // exception.
    return serviceClass.cast(myServices.get(serviceClass));
  }

  @Override
  public boolean isRegistered(Class<?> serviceClass) {
    return myServices.containsKey(serviceClass);
  }
}
