/*
 * Looks up RPC services in two containers. A service registered in the first container is returned
 * from it, and any other lookup goes to the proxied container. getService wraps that lookup and
 * turns a null result into an IllegalStateException that names the requested class.
 */
package jetbrains.datalore.platform.services.appRpcServiceContainer;

import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainer;

public final class AppRpcServiceContainer {
  private final RpcServiceContainer myRpcServiceContainer;
  private final RpcServiceContainer myProxiedRpcServiceContainer;

  public AppRpcServiceContainer(RpcServiceContainer rpcServiceContainer, RpcServiceContainer proxiedRpcServiceContainer) {
    myRpcServiceContainer = rpcServiceContainer;
    myProxiedRpcServiceContainer = proxiedRpcServiceContainer;
  }

  public <RpcServiceT extends RpcService> RpcServiceT getService(Class<RpcServiceT> serviceClass) {
    RpcServiceT service = doGetService(serviceClass);
    // A null from either branch of doGetService ends here as an exception, so callers of
    // getService never receive null.
    if (service == null) {
      throw new IllegalStateException("No service for " + serviceClass);
    }
    return service;
  }

  private <RpcServiceT extends RpcService> RpcServiceT doGetService(Class<RpcServiceT> serviceClass) {
    if (myRpcServiceContainer.isRegistered(serviceClass)) {
      return myRpcServiceContainer.getService(serviceClass);
    } else {
      return myProxiedRpcServiceContainer.getService(serviceClass);
    }
  }
}
