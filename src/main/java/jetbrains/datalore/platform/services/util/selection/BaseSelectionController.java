/*
 * Keeps a multi-selection over an ordered sibling list as a log of selection operations and
 * rebuilds the observable selected collection from that log after each change. select resets the
 * log to one item, selectMore appends one item, and selectUntil resets to an anchor and appends a
 * range from it. makeSelection replays every operation against every sibling and toggles an item
 * on each match, so an item matched an even number of times ends up unselected. The static helpers
 * step from an item by delta through the siblings for keyboard movement, and the last logged item
 * is the current position.
 */
package jetbrains.datalore.platform.services.util.selection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import jetbrains.ocelot.base.observable.collections.ObservableCollection;
import jetbrains.ocelot.base.registration.Disposable;

public class BaseSelectionController<TypeT> implements Disposable {

  /**
   * Order matters: the last entry is the current item for navigation, and the newest non-range
   * entry is the anchor for selectUntil.
   */
  private final List<SelectionOperation<TypeT>> myOperations = new ArrayList<>();
  private final ObservableCollection<TypeT> mySelectedItems;
  /**
   * Held as given, so changes the owner makes to the list are seen by the next makeSelection or
   * navigation call.
   */
  private final List<TypeT> mySiblings;

  public static <TypeT> boolean moveTo(
      TypeT current,
      List<TypeT> siblings,
      int delta,
      Consumer<TypeT> setter
  ) {
    if (hasNext(current, siblings, delta)) {
      setter.accept(getNext(current, siblings, delta));
      return true;
    }

    return false;
  }

  private static <TypeT> TypeT getNext(TypeT current, List<TypeT> siblings, int delta) {
    // Guards the lookup so a missing step throws here instead of reading index -1.
    if (!hasNext(current, siblings, delta)) {
      throw new IllegalStateException("No next item for " + current + ", direction=" + delta + ", siblings=" + siblings);
    }

    return siblings.get(getNextIndex(current, siblings, delta));
  }

  private static <TypeT> boolean hasNext(TypeT current, List<TypeT> siblings, int delta) {
    return getNextIndex(current, siblings, delta) != -1;
  }

  /**
   * With no current item the first sibling is the target, or -1 when the list is empty; otherwise
   * the index moves by delta and is -1 past either end, e.g. three siblings, current at 2, delta 1
   * gives 3 and so -1. An item not in the list throws.
   */
  private static <TypeT> int getNextIndex(TypeT current, List<TypeT> siblings, int delta) {
    if (current == null) {
      return siblings.isEmpty() ? -1 : 0;
    }

    if (!siblings.contains(current)) {
      throw new IllegalArgumentException("Item " + current + " not found in " + siblings);
    }
    int nextIndex = siblings.indexOf(current) + delta;
    if (nextIndex < 0 || nextIndex >= siblings.size()) {
      return -1;
    }
    return nextIndex;
  }

  public BaseSelectionController(List<TypeT> siblings, ObservableCollection<TypeT> selectedEntities) {
    mySelectedItems = selectedEntities;
    mySiblings = siblings;
  }

  public void select(TypeT entity) {
    if (entity == null) throw new IllegalArgumentException("Null entity");
    getOperations().clear();
    getOperations().add(new SelectionOperation<>(entity));
    makeSelection();
  }

  public void selectMore(TypeT entity) {
    if (entity == null) throw new IllegalArgumentException("Null entity");
    getOperations().add(new SelectionOperation<>(entity));
    makeSelection();
  }

  public void selectUntil(TypeT entity) {
    if (entity == null) throw new IllegalArgumentException("Null entity");
    TypeT lastEntity = null;
    // Walks back to the newest non-range operation; its entity anchors the range, so repeated
    // shift-selections keep the same start.
    for (int i = getOperations().size() - 1; i >= 0; i--) {
      SelectionOperation<TypeT> operation = getOperations().get(i);
      if (!(operation instanceof SelectionOperation.SelectionUntilOperation)) {
        lastEntity = operation.getEntity();
        break;
      }
    }
    // With an empty log the first sibling is the anchor; with no siblings it is null, and the
    // following select throws.
    if (lastEntity == null) {
      lastEntity = getFirst();
    }
    // Resets the log to the anchor alone, which drops earlier selectMore items and any previous
    // range; no range is added when the target is the anchor itself.
    select(lastEntity);
    if (!entity.equals(lastEntity)) {
      getOperations().add(SelectionOperation.range(entity, lastEntity));
    }
    makeSelection();
  }

  public void selectAll() {
    // Adds the siblings not yet selected straight to the selection without recording an operation,
    // so the next makeSelection drops them.
    mySiblings.stream().filter(item -> !getSelectedItems().contains(item)).forEach(getSelectedItems()::add);
  }

  private TypeT getFirst() {
    if (!mySiblings.isEmpty()) {
      return mySiblings.get(0);
    }

    return null;
  }

  /**
   * For a range the logged entity is its 'to' end, so further Shift+arrow steps move from the end
   * that last moved.
   */
  private TypeT getCurrent() {
    if (getOperations().isEmpty()) {
      return null;
    }
    return getOperations().get(getOperations().size() - 1).getEntity();
  }

  public boolean hasNext(int delta) {
    return hasNext(getCurrent(), mySiblings, delta);
  }

  public TypeT getNext(int delta) {
    return getNext(getCurrent(), mySiblings, delta);
  }


  private void makeSelection() {
    // A match toggles membership instead of adding, so selectMore on an already selected item
    // matches twice and removes it; siblings are the outer loop, so each range operation sees them
    // in list order.
    List<TypeT> toSelect = new ArrayList<>();
    mySiblings.forEach(entity ->
        getOperations().forEach(operation -> {
          if (operation.match(entity)) {
            if (!toSelect.remove(entity)) {
              toSelect.add(entity);
            }
          }
        })
    );
    // Applies only the difference: items no longer wanted are removed, items already present are
    // kept, and what is left in toSelect is added, so observers see only the real changes.
    Iterator<TypeT> iterator = getSelectedItems().iterator();
    while (iterator.hasNext()) {
      TypeT current = iterator.next();
      if (!toSelect.contains(current)) {
        iterator.remove();
      } else {
        toSelect.remove(current);
      }
    }
    getSelectedItems().addAll(toSelect);
  }

  public void clear() {
    getSelectedItems().clear();
    getOperations().clear();
  }

  @Override
  public void dispose() {
    clear();
  }

  public ObservableCollection<TypeT> getSelectedItems() {
    return mySelectedItems;
  }

  /**
   * Package-private so SelectionController can rewrite the log when an item is unregistered.
   */
  List<SelectionOperation<TypeT>> getOperations() {
    return myOperations;
  }
}
