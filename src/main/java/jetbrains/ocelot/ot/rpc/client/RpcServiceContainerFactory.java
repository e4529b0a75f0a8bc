/*
 * Builds the stub container for one client from its connection status property and credentials.
 */
package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.ot.commons.protocol.Credentials;

public interface RpcServiceContainerFactory {
  RpcServiceContainer createContainer(RpcClient client, ReadableProperty<Boolean> connected, Credentials credentials);
}
