package jetbrains.ocelot.base.domCore.dom;

import org.teavm.jso.JSProperty;

/**
 * Write-only bridges to an image element's src, width and height properties.
 */
public abstract class ImageDomElement extends DomElement {
  @JSProperty
  public native void setSrc(String src);
  @JSProperty
  public native void setWidth(int px);
  @JSProperty
  public native void setHeight(int px);
}
