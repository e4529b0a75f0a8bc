package jetbrains.datalore.platform.services.computation.model.variableView;

/**
 * One variable as the kernel shows it: its name, its type's name and its value as text.
 */
public class VariableInfo {
  private final String myName;
  private final String myType;
  private final String myValue;

  /**
   * Type and value may be null, since the persister writes them as nullable; name has no nullable
   * wrapper.
   */
  public VariableInfo(String name, String type, String value) {
    myName = name;
    myType = type;
    myValue = value;
  }

  public String getName() {
    return myName;
  }

  public String getType() {
    return myType;
  }

  public String getValue() {
    return myValue;
  }
}
