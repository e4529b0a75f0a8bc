/*
 * An element typed as HTML, adding no calls to DomElement.
 */
package jetbrains.ocelot.base.domCore.dom;

public abstract class DomHTMLElement extends DomElement {
}
