/*
 * Lets a no-argument Java factory returning a value be passed to JavaScript as a function.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface JsProvider<T extends JsObject> extends JsObject {
    T provide();
}
