/*
 * A Java-side executor that receives Java resolve and reject consumers, with the rejection
 * carrying a Throwable.
 */
package jetbrains.ocelot.base.domCore.js;

import jetbrains.ocelot.base.function.Consumer;

public interface JsResolver<ResultT extends JsObject> {
    void apply(Consumer<ResultT> resolve, Consumer<Throwable> reject);
}
