/*
 * Lets a one-argument Java handler be passed to JavaScript as a function.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface JsConsumer<T extends JsObject> extends JsObject {
    void handle(T argument);
}
