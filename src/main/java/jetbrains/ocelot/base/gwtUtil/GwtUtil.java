package jetbrains.ocelot.base.gwtUtil;

import jetbrains.ocelot.base.domCore.dom.DomElement;

import org.teavm.jso.JSBody;

/**
 * Form-control validity messages.
 */
public final class GwtUtil {
  /**
   * Marks the control invalid with the message; an empty message makes it valid again.
   */
  @JSBody(params = {"element", "message"}, script = "element.setCustomValidity(message);")
  public static native void setCustomError(DomElement element, String message);

  /**
   * The control's validation message, empty when it is valid.
   */
  @JSBody(params = "element", script = "return element.validationMessage;")
  public static native String getCustomError(DomElement element);

  private GwtUtil() {
  }
}
