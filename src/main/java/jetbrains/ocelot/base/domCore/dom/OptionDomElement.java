package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

/**
 * Write-only bridges for an option element's displayed text and its value.
 */
public abstract class OptionDomElement extends DomHTMLElement {
  @JSProperty
  public native void setText(String value);

  @JSProperty
  public native void setValue(String value);
}
