/*
 * Adds mouse handling to BaseSelectionController. registerOn attaches click, mouse-down and
 * context-menu listeners to an item's element: meta-click adds or toggles the item, shift-click
 * selects a range from the anchor, and a plain click selects only that item. The returned
 * registration removes the listeners and also takes the item out of the selection.
 */
package jetbrains.datalore.platform.services.util.selection;

import java.util.List;

import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.DomMouseEvent;
import jetbrains.ocelot.base.observable.collections.ObservableCollection;
import jetbrains.ocelot.base.registration.CompositeRegistration;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;

public class SelectionController<TypeT> extends BaseSelectionController<TypeT> {

  private boolean onSelect(TypeT source, DomMouseEvent event) {
    // Meta is checked first, so Meta+Shift acts as meta alone.
    if (event.getMetaKey()) {
      selectMore(source);
    } else if (event.getShiftKey()) {
      selectUntil(source);
    } else {
      select(source);
    }
    return true;
  }

  private boolean onMouseDown(TypeT source, DomMouseEvent event) {
    // Pressing on an already selected item changes nothing, leaving the following click to decide;
    // an unselected item with no modifiers is selected on press.
    if (getSelectedItems().contains(source)) return true;
    if (!event.getMetaKey() && !event.getShiftKey()) {
      select(source);
    }
    return true;
  }

  public SelectionController(List<TypeT> siblings, ObservableCollection<TypeT> selectedEntities) {
    super(siblings, selectedEntities);
  }

  public Registration registerOn(TypeT source, DomElement target) {
    CompositeRegistration registration = new CompositeRegistration();

    registration.add(
        target.<DomMouseEvent>on(DomEventType.CLICK, event -> {
          return onSelect(source, event);
        })
    );

    registration.add(
        target.<DomMouseEvent>on(DomEventType.MOUSE_DOWN, event -> {
          return onMouseDown(source, event);
        })
    );

    registration.add(
        target.<DomMouseEvent>on(DomEventType.CONTEXT_MENU, event -> {
          // A right-click follows the same rules as a click, so right-clicking an unselected item
          // makes it the selection.
          onSelect(source, event);
          return true;
        })
    );

    // On removal the item leaves the selection, and the rest of the selection is kept as single
    // operations, since a range that starts at the removed item would reach past its end.
    Disposable dispose = () -> {
      getSelectedItems().remove(source);
      getOperations().clear();
      // Rebuilds the log in the collection's order as single operations, so the next makeSelection
      // keeps the same set, and the collection's last item becomes the current one for keyboard
      // movement.
      getSelectedItems().forEach(item -> getOperations().add(new SelectionOperation<>(item)));
    };
    registration.add(Registration.from(dispose));

    return registration;
  }
}
