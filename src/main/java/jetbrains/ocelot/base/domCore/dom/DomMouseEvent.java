/*
 * Mouse event whose meta and shift flags are read as JavaScript properties.
 */
package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

public abstract class DomMouseEvent extends DomBaseEvent {
  @JSProperty
  public native boolean getMetaKey();

  @JSProperty
  public native boolean getShiftKey();
}
