package jetbrains.ocelot.ot.rpc.server;

import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.rpc.CallId;
import jetbrains.ocelot.ot.rpc.RpcService;

/**
 * Serves RPC calls with services that are created on demand from registered suppliers. getService
 * delegates to the builder, and the builder reports each new service back through the overridable
 * onServiceCreated hook.
 */
public abstract class ServiceBuildingRpcServer extends RpcServer {
  /**
   * Forwards the builder's creation callback to the outer server's hook.
   */
  private final RpcServiceBuilder myBuilder = new RpcServiceBuilder() {
    @Override
    public void onServiceCreated(CallId callId, RpcService service) {
      ServiceBuildingRpcServer.this.onServiceCreated(callId, service);
    }
  };

  protected ServiceBuildingRpcServer(RpcServiceCaller caller) {
    super(caller);
  }

  public <ServiceT extends RpcService> void register(Class<ServiceT>serviceClass, Supplier<ServiceT> supplier) {
    myBuilder.register(serviceClass, supplier);
  }

  /**
   * Does nothing by default; override it to see each service as it is created, together with its
   * call id.
   */
  public void onServiceCreated(CallId callId, RpcService service) {
  }

  @Override
  protected RpcService getService(CallId callId,
                                  String serviceName) {
    return myBuilder.build(callId, serviceName);
  }
}
