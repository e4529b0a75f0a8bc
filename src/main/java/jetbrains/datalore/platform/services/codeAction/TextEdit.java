/*
 * Describes replacing the text between two offsets with new text. mergeWith combines this edit
 * with one applied afterwards into a single edit over the original text, or returns null when they
 * cannot be combined.
 */
package jetbrains.datalore.platform.services.codeAction;

public final class TextEdit {
  private final int myStartOffset;
  private final int myEndOffset;
  private final String myReplaceText;

  public TextEdit(int startOffset, int endOffset, String replaceText) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    myReplaceText = replaceText;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public String getReplaceText() {
    return myReplaceText;
  }

  /**
   * This is the offset just past the inserted text once the edit is applied.
   */
  private int getNewEndOffset() {
    return myStartOffset + myReplaceText.length();
  }

  public TextEdit mergeWith(TextEdit next) {
    // In this case next covers all of this edit's new text. For this (2,5,"ab"), newEnd is 4; with
    // next (1,6,"xyz") the result is (1, 6+5-4=7, "xyz").
    if (getStartOffset() >= next.getStartOffset() && getNewEndOffset() <= next.getEndOffset()) {
      return new TextEdit(next.getStartOffset(), next.getEndOffset() + getEndOffset() - getNewEndOffset(), next.getReplaceText());
    } else if (getStartOffset() <= next.getStartOffset() && getNewEndOffset() >= next.getEndOffset()) {
      String mergedText = myReplaceText.substring(0, next.getStartOffset() - getStartOffset()) + next.getReplaceText() + myReplaceText.substring(next.getEndOffset() - getStartOffset());
      return new TextEdit(getStartOffset(), getEndOffset(), mergedText);
    } else if (next.getStartOffset() <= getNewEndOffset() && getNewEndOffset() <= next.getEndOffset()) {
      String mergedText = myReplaceText.substring(0, next.getStartOffset() - getStartOffset()) + next.getReplaceText();
      return new TextEdit(getStartOffset(), getEndOffset() + next.getEndOffset() - getNewEndOffset(), mergedText);
    } else if (next.getStartOffset() <= getStartOffset() && getStartOffset() <= next.getEndOffset()) {
      String mergedText = next.getReplaceText() + myReplaceText.substring(next.getEndOffset() - getStartOffset());
      return new TextEdit(next.getStartOffset(), getEndOffset(), mergedText);
    }
    // The ranges do not touch, so no single edit can represent both.
    return null;
  }
}
