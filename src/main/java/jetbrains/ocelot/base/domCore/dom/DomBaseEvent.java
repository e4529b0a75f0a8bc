package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSProperty;

/**
 * Base of all event views; DomEventTarget.on relies on preventDefault and stopPropagation.
 */
public abstract class DomBaseEvent implements JsObject {
  /**
   * The node the event was dispatched to, which may be a text node.
   */
  @JSProperty("target")
  public native DomEventTarget getEventTarget();

  /**
   * DomEventTarget.on calls this and stopPropagation when a handler returns false.
   */
  public native void preventDefault();

  public native void stopPropagation();
}
