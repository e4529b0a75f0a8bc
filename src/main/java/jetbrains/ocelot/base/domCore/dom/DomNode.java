package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

/**
 * Every node is an event target, so listeners attach to any node.
 */
public abstract class DomNode extends DomEventTarget {
  /**
   * Appending a node that is already in the document moves it.
   */
  public native DomNode appendChild(DomNode child);

  /**
   * 1 for elements, 3 for text nodes.
   */
  @JSProperty
  public native int getNodeType();
}
