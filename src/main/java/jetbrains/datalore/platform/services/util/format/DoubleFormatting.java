/*
 * Formats a double as a whole part plus a fractional part rounded to at most maxDigits digits,
 * with trailing zeros trimmed but padded back to at least minDigits. Negative values get a minus
 * sign and recurse on the magnitude. toScientificString splits the value into a power-of-ten
 * exponent and a mantissa, formats the mantissa through toString, and appends "e" and the
 * exponent.
 */
package jetbrains.datalore.platform.services.util.format;

public final class DoubleFormatting {
  public static String toString(double d, int minDigits, int maxDigits) {
    if (d < 0) {
      return "-" + toString(-d, minDigits, maxDigits);
    }
    int val = (int)Math.floor(d);
    double rest = d - val;
    // Scales the fraction to maxDigits decimal digits and rounds with rint, which rounds halves to
    // even, e.g. 3.14159 with max 2 gives rest 0.14159 and afterDot 14.
    int afterDot = (int) Math.rint(rest * Math.pow(10, maxDigits));
    if (afterDot == (int) Math.pow(10, maxDigits)) {
      // the fraction rounded up to a whole unit, e.g. 2.9996 with max 3 gives 3.0
      val++;
      afterDot = 0;
    }
    String afterDotString = "" + afterDot;
    // keep the leading zeros of the fractional part
    while (afterDotString.length() < maxDigits) {
      afterDotString = "0" + afterDotString;
    }
    // Stays -1 when every fraction digit is zero, so that no fraction digits are kept unless
    // minDigits asks for them.
    int lastNonZero = -1;
    for (int i = afterDotString.length() - 1; i >= 0; i--) {
      if (afterDotString.charAt(i) != '0') {
        lastNonZero = i;
        break;
      }
    }

    // Keeps digits up to the last nonzero one but never fewer than minDigits, e.g. 1.5 with min 2
    // and max 3 gives "500", lastNonZero 0, and keeps max(1, 2) = 2 digits for "1.50"; a minDigits
    // above maxDigits makes substring throw.
    afterDotString = afterDotString.substring(0, Math.max(lastNonZero + 1, minDigits));
    // Empty only when the fraction rounded to zero and minDigits is 0, so 3.0001 with max 2 prints
    // as "3".
    if (afterDotString.isEmpty()) {
      return "" + val;
    }

    return val + "." + afterDotString;
  }

  public static String toScientificString(double d, int minMantissa, int maxMantissa) {
    if (d < 0) {
      return "-" + toScientificString(-d, minMantissa, maxMantissa);
    }

    // Checked after the sign test because NaN < 0 is false, so NaN reaches this point unsigned.
    if (Double.isNaN(d)) {
      return "NaN";
    }

    // Rounded down, so 12345 gives exponent 4 and mantissa 1.2345, and 0.05 gives -2 and 5.
    int exponent = d == 0 ? 0 : (int) Math.floor(Math.log10(d));
    double mantissa = d * Math.pow(10, -exponent);
    // Zero takes exponent 0 and mantissa 0, so with minMantissa 0 it prints "0e0".
    return toString(mantissa, minMantissa, maxMantissa) + "e" + exponent;
  }

  private DoubleFormatting() {
  }
}
