package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSFunctor;

/**
 * JavaScript function of one argument that returns a value.
 */
@JSFunctor
public interface JsFunction<ArgT extends JsObject, ResultT extends JsObject> extends JsObject {
  /**
   * Lets a Java lambda stand where JavaScript expects a one-argument function.
   */
  ResultT apply(ArgT argument);
}
