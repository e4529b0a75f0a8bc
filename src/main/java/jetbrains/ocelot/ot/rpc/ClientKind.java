package jetbrains.ocelot.ot.rpc;

/**
 * Kind of the calling client; the server picks the fallback persister of a call by it.
 */
public enum ClientKind {
  JAVA, GWT, DEFAULT;

  public static ClientKind get(String name) {
    // valueOf is exact and case-sensitive; an unknown name throws IllegalArgumentException, a null
    // one NullPointerException.
    return valueOf(name);
  }
}
