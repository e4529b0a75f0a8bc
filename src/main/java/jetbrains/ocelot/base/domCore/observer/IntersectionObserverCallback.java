/*
 * A JavaScript-callable handler that receives the batch of changed entries and the observer that
 * reported them.
 */
package jetbrains.ocelot.base.domCore.observer;

import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface IntersectionObserverCallback extends JsObject {
    void apply(IntersectionObserverEntry[] entries, IntersectionObserver observer);
}
