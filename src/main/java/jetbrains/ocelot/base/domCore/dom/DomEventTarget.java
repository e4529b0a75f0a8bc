package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.registration.Registration;

import org.teavm.jso.JSBody;

/**
 * Something that dispatches DOM events: a node, a document, a window.
 */
public abstract class DomEventTarget implements JsObject {
  /**
   * A handler whose result does not matter; the event is passed on as if it returned true.
   */
  public interface Handler<EventT> extends Function<EventT, Boolean> {
    /**
     * Implement this when the handler never marks the event handled.
     */
    void handle(EventT event);

    @Override
    default Boolean apply(EventT event) {
      handle(event);
      return true;
    }
  }

  /**
   * The remover reuses the same listener and capture flag, since removeEventListener matches only
   * when both are equal.
   */
  @JSBody(params = {"target", "type", "listener", "capture"}, script = "target.addEventListener(type, listener, capture);"
      + " return function() { target.removeEventListener(type, listener, capture); };")
  private static native JsObject addListener(DomEventTarget target, String type, DomEventListener<?> listener,
      boolean capture);

  @JSBody(params = "f", script = "f();")
  private static native void call(JsObject f);

  /**
   * Adds the listener; removing the returned registration removes it again.
   */
  public final <EventT extends DomBaseEvent> Registration onEvent(DomEventType<EventT> type,
      DomEventListener<EventT> listener, boolean useCapture) {
    JsObject remover = addListener(this, type.getName(), listener, useCapture);
    return new Registration() {
      @Override
      protected void doRemove() {
        call(remover);
      }
    };
  }

  /**
   * Listens in the bubbling phase; a handler that returns false marks the event handled, which
   * prevents the default action and stops propagation.
   */
  public final <EventT extends DomBaseEvent> Registration on(DomEventType<EventT> type,
      Function<EventT, Boolean> handler) {
    return onEvent(type, event -> {
      // Only an explicit false counts: true and null both let the event go on.
      if (Boolean.FALSE.equals(handler.apply(event))) {
        event.preventDefault();
        event.stopPropagation();
      }
    }, false);
  }

  public final <EventT extends DomBaseEvent> Registration on(DomEventType<EventT> type, Handler<EventT> handler) {
    // The cast picks the Function overload; without it this call would resolve to itself and
    // recurse.
    return on(type, (Function<EventT, Boolean>) handler);
  }
}
