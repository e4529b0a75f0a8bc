/*
 * Checks a compressor that hands out shortcuts only inside an update, passes each new pair to a
 * callback as soon as it is made, and keeps the long form when the callback returns false. Updates
 * can be nested. A last test checks that the number-to-shortcut converter round-trips.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InstantUpdatingIdCompressorTest {
  @Test
  public void packsInsideUpdatesAndPersists() {
    Map<String, String> persisted = new HashMap<>();
    InstantUpdatingIdCompressor compressor = new InstantUpdatingIdCompressor((id, shortcut) -> {
      persisted.put(id, shortcut);
      return true;
    });
    // Packing with no update open throws IllegalStateException.
    try {
      compressor.pack("long-id");
      fail();
    } catch (IllegalStateException expected) {
    }
    compressor.startUpdate();
    // The second start nests the update, so one plain finishUpdate leaves it open and only
    // finishUpdate(true) closes it.
    compressor.startUpdate();
    assertEquals("0", compressor.pack("first"));
    compressor.finishUpdate();
    assertTrue(compressor.isUpdating());
    assertEquals("1", compressor.pack("second"));
    assertEquals("0", compressor.pack("first"));
    compressor.finishUpdate(true);
    assertFalse(compressor.isUpdating());
    assertEquals("1", compressor.pack("second"));
    assertEquals("first", compressor.unpack("0"));
    // An unknown shortcut unpacks to itself.
    assertEquals("unknown", compressor.unpack("unknown"));
    assertEquals(Map.of("first", "0", "second", "1"), persisted);
    // Finishing with no update open throws.
    try {
      compressor.finishUpdate();
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void declinedPersistKeepsLongForm() {
    // The map preloads a single pair; the callback declines b, so b stays long and the size is
    // still 1.
    InstantUpdatingIdCompressor compressor = new InstantUpdatingIdCompressor(Map.of("a", "0"), (id, shortcut) -> false);
    compressor.startUpdate();
    assertEquals("b", compressor.pack("b"));
    assertEquals(1, compressor.size());
  }

  @Test
  public void convertsShortcutsBothWays() {
    ShortcutConverter converter = new ShortcutConverter();
    // 61 maps to z and 63 to 11, so each digit has 62 symbols: 63 = 1·62 + 1. The round-trip list
    // includes 62, 62²−1 and 62³−1, where the number of digits changes.
    assertEquals("0", converter.intToShortcut(0));
    assertEquals("z", converter.intToShortcut(61));
    assertEquals("11", converter.intToShortcut(63));
    for (int i : new int[] {0, 9, 35, 61, 62, 3843, 238327, 1_000_000}) {
      assertEquals(i, converter.shortcutToInt(converter.intToShortcut(i)));
    }
  }
}
