package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSObject;

/**
 * A JavaScript value seen from Java.
 */
public interface JsObject extends JSObject {
  /**
   * Views this object as another JavaScript type without any check.
   */
  @SuppressWarnings("unchecked")
  default <T extends JsObject> T uncheckedCast() {
    // An erased cast checks nothing, so a wrong type shows only when a member is used.
    return (T) this;
  }
}
