package jetbrains.ocelot.base.domCore.event;

import jetbrains.ocelot.base.domCore.dom.DomBaseEvent;
import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.DomNode;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Static helpers for delegated and checkbox event listeners.
 */
public final class DomEvent {

  /**
   * Creates event listener on event given by eventName. The handler will be called only if selector resolves closest
   * element of the event target.
   * @param handler function to apply.
   */
  public static <EventT extends DomBaseEvent> Registration on(
    final DomElement elt, final DomEventType<EventT> eventName,
    final String cssSelector, final Function<EventT, Boolean> handler) {
    return elt.on(eventName, event -> {
      // The target may be a text node, so it is cast to DomNode before checking its type.
      final DomNode node = event.getEventTarget().uncheckedCast();
      // Node type 1 is an element; other targets cannot use closest, so the event is passed on
      // with true.
      if (node.getNodeType() != 1) {
        return true;
      }

      final DomElement targetElement = node.uncheckedCast();
      // closest also matches the target itself, so a click directly on the selected element
      // counts.
      if (targetElement.closest(cssSelector) != null) {
        return handler.apply(event);
      }
      return true;
    });
  }

  public static Registration onCheckboxChanged(final InputDomElement cb, final Consumer<Boolean> handler) {
    // Reports the checkbox's state after the change, not the event payload.
    return cb.on(DomEventType.CHANGE, value -> handler.accept(cb.isChecked()));
  }

  private DomEvent() {
  }
}
