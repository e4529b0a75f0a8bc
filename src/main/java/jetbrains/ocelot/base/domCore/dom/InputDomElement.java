package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.FileList;

import org.teavm.jso.JSProperty;

/**
 * Typed wrapper over an input element. The JSProperty methods read and write the element's value,
 * checked state, validity, file list and selection bounds, and the plain native methods call
 * select and setSelectionRange on it.
 */
public abstract class InputDomElement extends DomHTMLElement {

  @JSProperty
  public native void setValue(String value);

  @JSProperty
  public native String getValue();

  @JSProperty
  public native void setChecked(boolean checked);

  @JSProperty
  public native boolean getChecked();

  @JSProperty
  public native DomValidityState getValidity();

  @JSProperty
  public final native FileList getFiles();

  @JSProperty
  public native void setSelectionStart(int selectionStart);

  @JSProperty
  public native void setSelectionEnd(int selectionEnd);

  public final boolean isChecked() {
    // Reads the live checked property each time, so the result reflects the current state.
    return getChecked();
  }

  public native void select();

  /**
   * Sets both selection ends in one call, unlike the two separate setters above.
   */
  public native void setSelectionRange(int selectionStart, int selectionEnd);
}
