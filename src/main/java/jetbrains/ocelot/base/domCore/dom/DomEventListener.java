/*
 * A Java callback that TeaVM passes to JavaScript as a plain one-argument function.
 */
package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSFunctor;

@JSFunctor
public interface DomEventListener<EventT extends DomBaseEvent> extends JsObject {
  void handleEvent(EventT event);
}
