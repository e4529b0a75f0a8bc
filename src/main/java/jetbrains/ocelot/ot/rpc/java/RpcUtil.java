package jetbrains.ocelot.ot.rpc.java;

import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;

public final class RpcUtil {
  /**
   * The name calls to the service carry: the one its {@link OtRpcService} annotation gives.
   */
  public static String getServiceName(Class<? extends RpcService> serviceClass) {
    OtRpcService annotation = serviceClass.getAnnotation(OtRpcService.class);
    // A service class without the annotation has no name to send, so it fails here rather than at
    // call time.
    if (annotation == null) {
      throw new IllegalArgumentException(serviceClass + " is not marked " + OtRpcService.class.getSimpleName());
    }
    return annotation.name();
  }

  private RpcUtil() {
  }
}
