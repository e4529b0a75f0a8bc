/*
 * Immutable RGB value that is compared and hashed by its three components; toString gives the hex
 * form, so Color(255, 0, 16) prints as "#ff0010".
 */
package jetbrains.ocelot.base.values;

import java.util.Objects;

/**
 * An RGB color.
 */
public final class Color {
  private final int myRed;
  private final int myGreen;
  private final int myBlue;

  public Color(int red, int green, int blue) {
    myRed = red;
    myGreen = green;
    myBlue = blue;
  }

  /**
   * As "#rrggbb".
   */
  public String toHexColor() {
    // %02x pads each component to two lowercase hex digits, so 10 becomes "0a".
    return String.format("#%02x%02x%02x", myRed, myGreen, myBlue);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Color)) {
      return false;
    }
    Color other = (Color) o;
    return myRed == other.myRed && myGreen == other.myGreen && myBlue == other.myBlue;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myRed, myGreen, myBlue);
  }

  @Override
  public String toString() {
    return toHexColor();
  }
}
