/*
 * Models a thenable JavaScript object whose then takes fulfilment and rejection handlers, plus a
 * JavaScript-callable executor that receives resolve and reject functions.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

public interface JsPromiseLike<ResultT extends JsObject> extends JsObject {
    JsPromiseLike<ResultT> then(JsFunction<ResultT, JsObject> onFulfilled, JsFunction<JsObject, JsObject> onRejected);

    @JSFunctor
    interface InternalResolver<ResultT extends JsObject> extends JsObject {
        void apply(JsConsumer<ResultT> resolve, JsConsumer<JsObject> reject);
    }
}
