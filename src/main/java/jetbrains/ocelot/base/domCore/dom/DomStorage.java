package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;

/**
 * Browser key-value storage such as localStorage; values are strings.
 */
public abstract class DomStorage implements JsObject {
  /**
   * Null when the key is not set.
   */
  public native String getItem(String key);

  /**
   * Replaces any earlier value; the browser may throw when storage is full.
   */
  public native void setItem(String key, String value);
}
