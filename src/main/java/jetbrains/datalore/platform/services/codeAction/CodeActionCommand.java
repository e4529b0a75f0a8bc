/*
 * Holds a command's id, title and string arguments as given to the constructor.
 * CodeActionCommandPersister serializes it as an array of id, title and arguments.
 */
package jetbrains.datalore.platform.services.codeAction;

import java.util.List;

public class CodeActionCommand {
  private final String myId;
  private final String myTitle;
  private final List<String> myArguments;

  public CodeActionCommand(String id, String title, List<String> arguments) {
    myId = id;
    myTitle = title;
    myArguments = arguments;
  }

  public String getId() {
    return myId;
  }

  public String getTitle() {
    return myTitle;
  }

  public List<String> getArguments() {
    return myArguments;
  }
}
