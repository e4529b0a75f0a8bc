package jetbrains.datalore.platform.services.codeAction;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TextEditTest {
  /**
   * Offsets of the merged edit are in the text before the first edit. For example, next's end 10
   * maps back to 8 because the first edit grew the text by 2.
   */
  private static void assertMerged(TextEdit first, TextEdit next, int start, int end, String text) {
    TextEdit merged = first.mergeWith(next);
    assertEquals(start, merged.getStartOffset());
    assertEquals(end, merged.getEndOffset());
    assertEquals(text, merged.getReplaceText());
  }

  @Test
  public void mergesConsecutiveEdits() {
    // "0123456789": first replaces "56" by "abcd" giving "01234abcd789"
    TextEdit first = new TextEdit(5, 7, "abcd");
    // next covers all the inserted text
    assertMerged(first, new TextEdit(4, 10, "X"), 4, 8, "X");
    // next lies inside the inserted text
    assertMerged(first, new TextEdit(6, 8, "XY"), 5, 7, "aXYd");
    // next overlaps the inserted text's end
    assertMerged(first, new TextEdit(7, 11, "Z"), 5, 9, "abZ");
    // next overlaps the inserted text's start
    assertMerged(first, new TextEdit(3, 6, "W"), 3, 7, "Wbcd");
    // ranges apart
    assertNull(first.mergeWith(new TextEdit(0, 2, "Q")));
    // Starting at 10, past the inserted text's end at 9, gives no merge.
    assertNull(first.mergeWith(new TextEdit(10, 11, "Q")));
  }
}
