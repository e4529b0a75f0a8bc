/*
 * Maps service names, derived by RpcUtil from each service interface, to suppliers of instances.
 * Names must be unique; build creates a new instance from the supplier on every call and passes it
 * to onServiceCreated.
 */
package jetbrains.ocelot.ot.rpc.server;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.rpc.CallId;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.java.RpcUtil;

public class RpcServiceBuilder {
  private static final Logger LOG = Logger.getLogger(RpcServiceBuilder.class.getName());

  private final Map<String, Supplier<? extends RpcService>> myServiceSuppliers = new HashMap<>();

  public <ServiceT extends RpcService> void register(Class<ServiceT> serviceClass, Supplier<ServiceT> supplier) {
    String name = serviceName(serviceClass);
    myServiceSuppliers.put(name, supplier);
    LOG.info("Registered service '" + name + "', class " + serviceClass);
  }

  private String serviceName(Class<? extends RpcService> serviceClass) {
    String name = RpcUtil.getServiceName(serviceClass);
    // A second interface mapping to the same name is rejected rather than replacing the first
    // supplier.
    if (myServiceSuppliers.containsKey(name)) {
      throw new IllegalStateException("Service with name '" + name + "' is already registered, " +
          "supplier=" + myServiceSuppliers.get(name) + ", current class=" + serviceClass);
    }
    return name;
  }

  Iterable<String> getServiceNames() {
    return myServiceSuppliers.keySet();
  }

  public RpcService build(CallId callId, String serviceName) {
    Supplier<? extends RpcService> supplier = myServiceSuppliers.get(serviceName);
    // Unknown names throw instead of returning null.
    if (supplier == null) {
      throw new IllegalStateException("No service for name " + serviceName);
    }
    RpcService service = supplier.get();
    onServiceCreated(callId, service);
    return service;
  }

  /**
   * Hook called with each new instance; its body is empty, so it has no effect unless overridden
   * within this package.
   */
  void onServiceCreated(CallId callId, RpcService service) {
  }
}
