/*
 * Connects KeyNavigation's hooks to a BaseSelectionController: Ctrl or Meta+A adds every sibling
 * to the selection, and Up and Down move the selection one sibling, extending it as a range while
 * Shift is held. Other hooks keep their empty defaults.
 */
package jetbrains.datalore.platform.services.util.selection;

import jetbrains.ocelot.base.domCore.dom.DomKeyEvent;

public class KeyNavigationController<TypeT> extends KeyNavigation<TypeT> {

  private final BaseSelectionController<TypeT> mySelectionController;

  public KeyNavigationController(BaseSelectionController<TypeT> selectionController) {
    mySelectionController = selectionController;
  }

  @Override
  protected void onSelectAll(DomKeyEvent event) {
    mySelectionController.selectAll();
  }

  @Override
  protected boolean selectNext(int delta, boolean selectUntil) {
    // At either end of the list nothing changes and false is returned; with an empty log the first
    // sibling becomes the target.
    if (!mySelectionController.hasNext(delta)) return false;
    TypeT next = mySelectionController.getNext(delta);
    if (selectUntil) {
      mySelectionController.selectUntil(next);
    } else {
      mySelectionController.select(next);
    }
    return true;
  }

  protected final BaseSelectionController<TypeT> getSelectionController() {
    return mySelectionController;
  }
}
