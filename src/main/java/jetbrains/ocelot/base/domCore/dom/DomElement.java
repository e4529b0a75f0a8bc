package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.css.StyleMap;

import org.teavm.jso.JSProperty;

public abstract class DomElement extends DomNode {
  /**
   * The element itself or its nearest ancestor matching the selector, or null.
   */
  public native DomElement closest(String selector);

  /**
   * Replaces any earlier value of the attribute.
   */
  public native void setAttribute(String name, String value);

  /**
   * Null when the attribute is absent.
   */
  public native String getAttribute(String name);

  /**
   * The element's live inline style: changes apply to the element at once.
   */
  @JSProperty
  public native StyleMap getStyle();

  /**
   * Upper case for HTML elements.
   */
  @JSProperty
  public native String getTagName();
}
