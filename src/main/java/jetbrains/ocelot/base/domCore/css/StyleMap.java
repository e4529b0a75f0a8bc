/*
 * Typed setters over the native setProperty, each turning a Java value into CSS text: lengths
 * through CssUnit.format, overflow through the enum's lower-case name.
 */
package jetbrains.ocelot.base.domCore.css;

import jetbrains.ocelot.base.domCore.css.enumerables.CssOverflow;
import jetbrains.ocelot.base.domCore.js.JsObject;

/**
 * An element's inline style (a CSSStyleDeclaration); lengths given without a unit are pixels.
 */
public abstract class StyleMap implements JsObject {
  public native void setProperty(String name, String value);

  public final void setWidth(double value, CssUnit unit) {
    setProperty("width", unit.format(value));
  }

  /**
   * Delegates with PX, so 12.5 becomes "12.5px".
   */
  public final void setHeight(double value) {
    setHeight(value, CssUnit.PX);
  }

  public final void setHeight(double value, CssUnit unit) {
    setProperty("height", unit.format(value));
  }

  public final void setOverflow(CssOverflow overflow) {
    setProperty("overflow", overflow.getCssName());
  }

  public final void setOverflowY(CssOverflow overflow) {
    setProperty("overflow-y", overflow.getCssName());
  }

  /**
   * Takes no unit and always writes pixels, as one value for all sides.
   */
  public final void setMargin(double value) {
    setProperty("margin", CssUnit.PX.format(value));
  }

  public final void setUserSelect(String value) {
    setProperty("user-select", value);
  }
}
