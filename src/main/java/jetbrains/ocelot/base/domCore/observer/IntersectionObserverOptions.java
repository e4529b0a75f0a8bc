/*
 * Builds the plain options object handed to IntersectionObserver.create. The parameterless create
 * makes the JavaScript object, and the other overloads set root, rootMargin and threshold on it
 * through property setters.
 */
package jetbrains.ocelot.base.domCore.observer;

import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.js.JsObject;
import jetbrains.ocelot.base.domCore.js.JsObjects;

import org.teavm.jso.JSProperty;

public abstract class IntersectionObserverOptions implements JsObject {
    /**
     * Uses a 0px margin, so the root's own bounds decide intersection.
     */
    public static IntersectionObserverOptions create(DomElement root, double threshold) {
        return create(root, "0px", threshold);
    }

    /**
     * cssMargin uses CSS margin syntax, and threshold is the single intersection ratio, from 0 to
     * 1, at which the callback fires.
     */
    public static IntersectionObserverOptions create(DomElement root, String cssMargin, double threshold) {
        IntersectionObserverOptions options = IntersectionObserverOptions.create();
        options.setRoot(root);
        options.setRootMargin(cssMargin);
        options.setThreshold(threshold);
        return options;
    }

    public static IntersectionObserverOptions create() {
        return JsObjects.<IntersectionObserverOptions>create();
    }

    @JSProperty
    public native void setRoot(DomElement value);
    @JSProperty
    public native void setRootMargin(String value);
    @JSProperty
    public native void setThreshold(double value);
}
