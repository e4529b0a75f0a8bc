/*
 * Per-call persistence contract: objects are serialized against a call id, configured per call,
 * and released per call.
 */
package jetbrains.ocelot.ot.rpc.server;

import jetbrains.ocelot.ot.rpc.CallId;

public interface PerCallPersister {
  Object deserialize(String serialized);

  String serialize(CallId id, Object o);

  void release(CallId id);

  void setConfiguration(CallId id, String configuration);
}
