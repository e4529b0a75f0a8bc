/*
 * Calls JavaScript Math.random, which gives a double from 0 inclusive to 1 exclusive.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSBody;

public abstract class JsMath implements JsObject {
    @JSBody(script = "return Math.random();")
    public static native double random();
}
