/*
 * Wraps a resize observer, which is given DOM elements to watch through observe.
 */
package jetbrains.ocelot.base.domCore.js;

import jetbrains.ocelot.base.domCore.dom.DomElement;

public abstract class ResizeObserver implements JsObject {
    public native void observe(DomElement target);
}
