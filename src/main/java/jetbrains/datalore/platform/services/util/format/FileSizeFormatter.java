/*
 * Turns a byte or bit count into text with one decimal place and a unit, picking the largest unit
 * whose divider the value reaches. Byte units step by 1024 and bit units by 1000. The public
 * overloads only choose the divider and unit tables, and values below 1 print as "0".
 */
package jetbrains.datalore.platform.services.util.format;

import java.text.DecimalFormat;

public final class FileSizeFormatter {
  private static final long KB = 1024;
  private static final long MB = 1024 * KB;
  private static final long GB = 1024 * MB;
  private static final long TB = 1024 * GB;

  private static final long KBIT = 1000;
  private static final long MBIT = 1000 * KBIT;
  private static final long GBIT = 1000 * MBIT;
  private static final long TBIT = 1000 * GBIT;

  /**
   * Dividers and units are paired by index and ordered largest first, so the first divider the
   * value reaches gives the biggest fitting unit.
   */
  private static final long[] BYTES_DIVIDERS = {TB, GB, MB, KB, 1};
  private static final long[] BITS_DIVIDERS = {TBIT, GBIT, MBIT, KBIT, 1};

  private static final String[] BYTES_UNITS = {"TB", "GB", "MB", "kB", "B"};
  private static final String[] BITS_UNITS= {"Tbit", "Gbit", "Mbit", "kbit", "bit"};

  /**
   * Groups thousands and always shows exactly one fraction digit, e.g. 1536 bytes become "1.5 kB".
   */
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.0");

  public static String format(double value) {
    return format(value, BYTES_DIVIDERS, BYTES_UNITS);
  }

  public static String formatBits(double value) {
    return format(value, BITS_DIVIDERS, BITS_UNITS);
  }

  public static String format(double value, long[] dividers, String[] units) {
    if (value < 1) {
      return "0";
    }

    // The built-in tables end with divider 1, and value is at least 1 here, so they always match;
    // with caller-supplied tables whose smallest divider exceeds the value, null is returned.
    String result = null;
    for (int i = 0; i < dividers.length; i++) {
      long divider = dividers[i];
      if (value >= divider) {
        result = format(value, divider, units[i]);
        break;
      }
    }

    return result;
  }

  private static String format(double value, long divider, String unit) {
    // Divider 1 skips the division, so 999 bits print as "999.0 bit".
    double result = divider > 1 ? value / divider : value;
    return DECIMAL_FORMAT.format(result) + " " + unit;
  }

  private FileSizeFormatter() {
  }
}
