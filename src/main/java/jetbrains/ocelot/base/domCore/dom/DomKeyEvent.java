/*
 * Key event fields read straight from the JavaScript event: keyCode and the meta, ctrl and shift
 * flags.
 */
package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

public abstract class DomKeyEvent extends DomBaseEvent {
  @JSProperty
  public native int getKeyCode();

  @JSProperty
  public native boolean getMetaKey();

  @JSProperty
  public native boolean getCtrlKey();

  @JSProperty
  public native boolean getShiftKey();
}
