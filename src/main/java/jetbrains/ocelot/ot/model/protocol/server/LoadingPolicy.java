package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.model.entity.EntityReference;

/**
 * Decides whether a user may load an entity.
 */
public interface LoadingPolicy {
  /**
   * Answers asynchronously, so a policy can read roots before deciding.
   */
  Async<Boolean> canBeLoaded(Credentials credentials, EntityReference reference);
}
