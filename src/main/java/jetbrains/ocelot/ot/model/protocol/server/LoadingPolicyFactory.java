package jetbrains.ocelot.ot.model.protocol.server;

/**
 * Makes the loading policy of a port; the policy may read roots through the getter.
 */
public interface LoadingPolicyFactory {
  /**
   * The getter is the only way given to the policy to read roots.
   */
  LoadingPolicy createPolicy(RootGetter rootGetter);
}
