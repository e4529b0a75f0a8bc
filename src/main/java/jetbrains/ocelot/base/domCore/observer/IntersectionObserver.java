/*
 * Wraps the browser IntersectionObserver. isSupported checks whether the global constructor
 * exists, and create calls that constructor directly, so create fails wherever isSupported returns
 * false. Elements are added with observe and removed with unobserve, and disconnect stops all
 * watching.
 */
package jetbrains.ocelot.base.domCore.observer;

import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSBody;

public abstract class IntersectionObserver implements JsObject {
    @JSBody(script = "return typeof IntersectionObserver !== 'undefined'")
    public static native boolean isSupported();

    @JSBody(params = {"callback", "options"}, script = "return new IntersectionObserver(callback, options);")
    public static native IntersectionObserver create(IntersectionObserverCallback callback, IntersectionObserverOptions options);

    public native void observe(DomElement target);
    public native void unobserve(DomElement target);
    public native void disconnect();
}
