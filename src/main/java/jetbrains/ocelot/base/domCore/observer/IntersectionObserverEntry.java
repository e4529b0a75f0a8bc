/*
 * Reads one intersection change: the target element, whether it intersects and by what ratio, the
 * intersecting rectangle, and the target's bounding rectangle. Unnamed JSProperty getters map to
 * JavaScript properties named after the getter with get dropped.
 */
package jetbrains.ocelot.base.domCore.observer;

import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomRect;
import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSProperty;

public abstract class IntersectionObserverEntry implements JsObject {
    @JSProperty
    public native DomElement getTarget();

    @JSProperty
    public native double getIntersectionRatio();

    @JSProperty("isIntersecting")
    public native boolean isIntersecting();

    @JSProperty
    public native DomRect getIntersectionRect();

    @JSProperty
    public native DomRect getBoundingClientRect();
}
