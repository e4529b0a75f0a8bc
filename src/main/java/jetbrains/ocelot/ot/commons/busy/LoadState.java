package jetbrains.ocelot.ot.commons.busy;

/**
 * A snapshot of how loaded a part of the server is.
 */
public interface LoadState {
  /**
   * Treated as a snapshot taken when it was created.
   */
  boolean isBusy();
}
