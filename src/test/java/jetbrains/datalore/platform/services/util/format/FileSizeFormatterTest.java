/*
 * Checks that byte sizes are scaled by 1024 and bit counts by 1000, printed with one decimal and a
 * unit, and that a size below one byte prints as "0".
 */
package jetbrains.datalore.platform.services.util.format;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FileSizeFormatterTest {
  @Test
  public void formatsBytesAndBits() {
    assertEquals("0", FileSizeFormatter.format(0.5));
    assertEquals("500.0 B", FileSizeFormatter.format(500));
    assertEquals("1.5 kB", FileSizeFormatter.format(1536));
    // A value just under 1024 MB rounds up to 1,024.0 but keeps the MB unit, and the whole part
    // gets a thousands separator.
    assertEquals("1,024.0 MB", FileSizeFormatter.format(1024.0 * 1024 * 1023.99));
    assertEquals("2.0 GB", FileSizeFormatter.format(2.0 * 1024 * 1024 * 1024));
    assertEquals("1.5 Mbit", FileSizeFormatter.formatBits(1_500_000));
    assertEquals("999.0 bit", FileSizeFormatter.formatBits(999));
  }
}
