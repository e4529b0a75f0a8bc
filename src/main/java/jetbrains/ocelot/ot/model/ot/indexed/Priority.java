package jetbrains.ocelot.ot.model.ot.indexed;

/**
 * Tie-break for concurrent adds at one index, highest first; equal priorities leave it to the server's add.
 */
public enum Priority {
  /**
   * Declaration order is the order of precedence, since compareTo uses the ordinal.
   */
  HIGH, NORMAL, LOW
}
