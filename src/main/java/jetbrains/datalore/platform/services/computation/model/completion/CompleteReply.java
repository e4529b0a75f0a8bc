/*
 * Holds a code-completion reply: a list of candidate matches, each a name paired with a type
 * string, plus the cursor start and end positions the reply refers to. All values are set once in
 * the constructor and read back through getters, and toString prints every field.
 */
package jetbrains.datalore.platform.services.computation.model.completion;

import java.util.ArrayList;
import java.util.List;

public final class CompleteReply {
  private final List<Match> myMatches;
  private final int myCursorStart;
  private final int myCursorEnd;

  public CompleteReply(List<Match> matches, int cursorStart, int cursorEnd) {
    // Copies the caller's list, so later changes to the passed list do not reach this reply; a
    // null list throws here.
    myMatches = new ArrayList<>(matches);
    myCursorStart = cursorStart;
    myCursorEnd = cursorEnd;
  }

  public List<Match> getMatches() {
    return myMatches;
  }

  public int getCursorStart() {
    return myCursorStart;
  }

  public int getCursorEnd() {
    return myCursorEnd;
  }

  @Override
  public String toString() {
    return "CompleteReply{" +
        "myMatches=" + myMatches +
        ", myCursorStart=" + myCursorStart +
        ", myCursorEnd=" + myCursorEnd +
        '}';
  }

  /**
   * One completion candidate: a name and a type string, both fixed at construction and not checked
   * for null, which toString prints inside single quotes.
   */
  public final static class Match {
    private final String myName;
    private final String myType;

    public Match(String name, String type) {
      this.myName = name;
      this.myType = type;
    }

    public String getName() {
      return myName;
    }

    public String getType() {
      return myType;
    }

    @Override
    public String toString() {
      return "Match{" +
          "myName='" + myName + '\'' +
          ", myType='" + myType + '\'' +
          '}';
    }
  }

}
