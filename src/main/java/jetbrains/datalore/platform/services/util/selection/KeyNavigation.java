/*
 * Listens for document key events while it is the bound navigation controller and routes them to
 * overridable hooks for movement, selection, copy, paste, new, delete, back and rename. The
 * constructor registers the instance with NavigationController, which binds it and unbinds every
 * earlier controller; dispose unregisters it and rebinds the previous one. The hooks here do
 * nothing, and each handler's boolean result is returned to the DOM event layer.
 */
package jetbrains.datalore.platform.services.util.selection;

import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.DomKeyEvent;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.registration.CompositeRegistration;

public class KeyNavigation<TypeT> extends NavigationController<TypeT> {
  /**
   * Holds both key listeners while bound and is null while unbound.
   */
  private CompositeRegistration myReg;

  public KeyNavigation() {
    register(this);
  }

  @Override
  void bind() {
    // Clearing first keeps a repeated bind from stacking a second set of listeners.
    clearReg();

    myReg = new CompositeRegistration();

    myReg.add(DomWindow.document().on(DomEventType.KEY_DOWN, event -> {
      // Typing in input and textarea elements is not handled here; the listener returns true
      // without calling any hook.
      if (!canConsumeEvent(event)) {
        return true;
      }

      int keyCode = event.getKeyCode();

      switch (keyCode) {

        case 8: // Backspace
          return onKeyBackspace(event);

        case 65: // A
          return onKeyA(event);

        case 67: // C
          // C and V react only with the meta key; unlike A and N, Ctrl is not checked.
          if (event.getMetaKey()) return onCopy(event); else return true;
        case 86: // V
          if (event.getMetaKey()) return onPaste(event); else return true;
        case 78: // N
          return onKeyN(event);

        case 38: // Up
          // The arrow hooks' results are ignored; the listener returns false for all four arrow
          // keys.
          onKeyUp(event);
          return false;
        case 39: // Right
          onKeyRight(event);
          return false;
        case 40: // Down
          onKeyDown(event);
          return false;
        case 37: // Left
          onKeyLeft(event);
          return false;

        case 113: // F2
          onRename(event);
          return true;

        default:
          return onDefault(event);
      }
    }));

    // This listener skips canConsumeEvent, so Enter reaches onKeyEnter even inside text fields.
    myReg.add(DomWindow.document().on(DomEventType.KEY_PRESS, event -> {
      int keyCode = event.getKeyCode();

      switch (keyCode) {
        case 13: // Enter
          // The hook's result is ignored; this listener always returns true.
          onKeyEnter(event.<DomKeyEvent>uncheckedCast());
          break;
      }

      return true;
    }));
  }

  private boolean canConsumeEvent(DomKeyEvent event) {
    // The target is cast to an element without a check.
    DomElement target = event.getEventTarget().<DomElement>uncheckedCast();
    String targetTag = target.getTagName().toLowerCase();
    return !"input".equals(targetTag) && !"textarea".equals(targetTag);
  }

  @Override
  void unbind() {
    clearReg();
  }

  private void clearReg() {
    if (myReg != null) {
      myReg.remove();
      myReg = null;
    }
  }

  @Override
  public void dispose() {
    // Only unregisters; unregister calls unbind, which removes the listeners and clears myReg.
    unregister(this);
  }

  private boolean onKeyA(DomKeyEvent event) {
    // A without Ctrl or Meta is passed on with true; with either modifier select-all runs and
    // false is returned.
    if (!event.getMetaKey() && !event.getCtrlKey()) return true;
    onSelectAll(event);

    return false;
  }

  private boolean onKeyN(DomKeyEvent event) {
    if (event.getMetaKey() || event.getCtrlKey()) {
      onNew(event);
    }

    return true;
  }

  private boolean onKeyBackspace(DomKeyEvent event) {
    // Meta+Backspace deletes and returns false; plain Backspace outside an input field goes back
    // and returns true.
    if (event.getMetaKey()) {
      onDelete(event);
      return false;
    } else if (!isInputTarget(event)) {
      onBack(event);
    }

    return true;
  }

  protected boolean onKeyUp(DomKeyEvent event) {
    // Up steps -1 and Down +1, and holding Shift turns the step into a range selection.
    selectNext(-1, event.getShiftKey());
    return false;
  }

  protected boolean onKeyDown(DomKeyEvent event) {
    selectNext(1, event.getShiftKey());
    return false;
  }

  protected boolean onKeyLeft(DomKeyEvent event) {
    return false;
  }

  protected boolean onKeyRight(DomKeyEvent event) {
    return false;
  }

  protected boolean onKeyEnter(DomKeyEvent event) {
    return false;
  }

   private boolean onDefault(DomKeyEvent event) {
    return true;
  }

  protected boolean onCopy(DomKeyEvent event) {
    return true;
  }

  protected boolean onPaste(DomKeyEvent event) {
    return true;
  }

  protected void onNew(DomKeyEvent event) {
  }

  protected void onDelete(DomKeyEvent event) {
  }

  protected void onBack(DomKeyEvent event) {
  }

  protected void onRename(DomKeyEvent event) {
  }

  protected void onSelectAll(DomKeyEvent event) {
  }

  /**
   * Does nothing here and reports false; subclasses supply the movement.
   */
  protected boolean selectNext(int delta, boolean selectUntil) {
    return false;
  }

  private boolean isInputTarget(DomKeyEvent event) {
    DomElement target = (DomElement) event.getEventTarget().uncheckedCast();
    return "input".equals(target.getTagName().toLowerCase());
  }
}
