package jetbrains.ocelot.base.domCore.css;

/**
 * CSS length units with the suffix written after the number.
 */
public enum CssUnit {
  /**
   * The suffix is appended straight after the number, with no space.
   */
  PX("px");

  private final String mySuffix;

  CssUnit(String suffix) {
    mySuffix = suffix;
  }

  /**
   * 1.5 gives "1.5px"; -0.0 gives "0px".
   */
  public String format(double value) {
    // Whole numbers are written without a fraction, so 10 gives "10px" rather than "10.0px".
    return (value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value)) + mySuffix;
  }
}
