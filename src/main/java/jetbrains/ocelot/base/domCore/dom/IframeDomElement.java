/*
 * Typed access to a frame element's inner window.
 */
package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

public abstract class IframeDomElement extends DomElement {
  @JSProperty
  public native DomWindow getContentWindow();
}
