/*
 * Emptiness checks that accept null; isBlank trims first, so "  " is blank but not null-or-empty.
 */
package jetbrains.ocelot.base.util;

public final class StringUtil {
  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Null, empty or only whitespace.
   */
  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  private StringUtil() {
  }
}
