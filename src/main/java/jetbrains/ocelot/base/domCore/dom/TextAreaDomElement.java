package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

/**
 * Typed wrapper over a textarea element. It reads and writes the value, the validity state and the
 * selection bounds, and calls select and setSelectionRange on it.
 */
public abstract class TextAreaDomElement extends DomHTMLElement {
  @JSProperty
  public native void setValue(String value);

  @JSProperty
  public native void setSelectionStart(int start);

  @JSProperty
  public native int getSelectionStart();

  @JSProperty
  public native void setSelectionEnd(int end);

  @JSProperty
  public native int getSelectionEnd();

  @JSProperty
  public native String getValue();

  public native void select();
  /**
   * Sets both bounds in one call, unlike the two property setters above.
   */
  public native void setSelectionRange(int start, int end);

  @JSProperty
  public native DomValidityState getValidity();
}
