package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSBody;

/**
 * Tells whether the code runs in a browser page.
 */
public final class DOM {
  /**
   * Both globals are checked, so a worker, which lacks them, reads false.
   */
  @JSBody(script = "return typeof window !== 'undefined' && typeof document !== 'undefined';")
  private static native boolean hasWindow();

  /**
   * False on a JVM, where the JavaScript body cannot be linked, and in workers.
   */
  public static boolean isClient() {
    try {
      return hasWindow();
    } catch (LinkageError e) {
      return false;
    }
  }

  private DOM() {
  }
}
