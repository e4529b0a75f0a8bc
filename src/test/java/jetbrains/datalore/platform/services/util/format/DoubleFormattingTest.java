/*
 * Checks fixed-point and scientific formatting of doubles. In every case shown, the two int
 * arguments act as the least and most fraction digits: 3.1 with 2 and 3 gives "3.10", and 3.14159
 * with 1 and 3 gives "3.142".
 */
package jetbrains.datalore.platform.services.util.format;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DoubleFormattingTest {
  @Test
  public void fixedPoint() {
    assertEquals("3.142", DoubleFormatting.toString(3.14159, 1, 3));
    assertEquals("3.05", DoubleFormatting.toString(3.05, 1, 3));
    assertEquals("3.10", DoubleFormatting.toString(3.1, 2, 3));
    assertEquals("7", DoubleFormatting.toString(7, 0, 2));
    // Rounding 2.9996 to three digits gives 3.000, and trailing zeros are dropped down to the
    // one-digit minimum, giving "3.0".
    assertEquals("3.0", DoubleFormatting.toString(2.9996, 1, 3));
    assertEquals("-1.25", DoubleFormatting.toString(-1.25, 1, 2));
  }

  @Test
  public void scientific() {
    assertEquals("1.2345e4", DoubleFormatting.toScientificString(12345, 1, 4));
    assertEquals("-1.5e2", DoubleFormatting.toScientificString(-150, 1, 3));
    assertEquals("5.0e-2", DoubleFormatting.toScientificString(0.05, 1, 3));
    assertEquals("0.0e0", DoubleFormatting.toScientificString(0, 1, 3));
    assertEquals("NaN", DoubleFormatting.toScientificString(Double.NaN, 1, 3));
  }
}
