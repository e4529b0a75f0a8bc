/*
 * Lets a no-argument Java action be passed to JavaScript as a function.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface JsRunnable extends JsObject {
    void run();
}
