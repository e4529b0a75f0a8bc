/*
 * A single-method callback that receives a Throwable.
 */
package jetbrains.ocelot.base.domCore.js;

public interface JsUncaughtExceptionHandler {
    void handle(Throwable error);
}
