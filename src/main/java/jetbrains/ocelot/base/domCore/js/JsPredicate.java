/*
 * Lets a one-argument Java test returning a boolean be passed to JavaScript as a function.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface JsPredicate<T extends JsObject> extends JsObject {
    boolean apply(T argument);
}
