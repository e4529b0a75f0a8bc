/*
 * Exposes one readable boolean property, connected, that callers can read or watch.
 */
package jetbrains.ocelot.ot.rpc.client;

import jetbrains.ocelot.base.observable.property.ReadableProperty;

public interface HasConnectionStatus {
  ReadableProperty<Boolean> connected();
}
