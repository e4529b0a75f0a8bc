package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.base.observable.property.ReadableProperty;

/**
 * A service that is told whether its connection is open.
 */
public interface RpcServiceWithConnectionStatus {
  /**
   * The container calls this once, at registration, with the property that tracks the endpoint's
   * connection.
   */
  void setConnected(ReadableProperty<Boolean> connected);
}
