/*
 * Lets a no-argument Java lambda be passed to JavaScript as a function.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface JsCallback extends JsObject {
    void handle();
}
