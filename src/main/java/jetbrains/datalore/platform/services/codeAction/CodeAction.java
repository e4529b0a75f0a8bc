/*
 * Holds a code action's title, its command and the text edits it applies, as given to the
 * constructor. CodeActionPersister writes these three values as a JSON array.
 */
package jetbrains.datalore.platform.services.codeAction;

import java.util.List;

public final class CodeAction {
  private final String myTitle;
  private final CodeActionCommand myCommand;
  private final List<TextEdit> myEdits;

  public CodeAction(String title, CodeActionCommand command, List<TextEdit> edits) {
    myTitle = title;
    myCommand = command;
    myEdits = edits;
  }

  public String getTitle() {
    return myTitle;
  }

  public CodeActionCommand getCommand() {
    return myCommand;
  }

  public List<TextEdit> getEdits() {
    return myEdits;
  }
}
