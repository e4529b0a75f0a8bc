/*
 * A document node whose factories create new nodes that are not yet attached.
 */
package jetbrains.ocelot.base.domCore.dom;

public abstract class DomDocument extends DomNode {
  public native DomNode createTextNode(String text);

  public native DomElement createElement(String tag);
}
