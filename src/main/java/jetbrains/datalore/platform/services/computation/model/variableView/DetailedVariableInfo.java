package jetbrains.datalore.platform.services.computation.model.variableView;

import java.util.List;

/**
 * An evaluated expression and the attributes it holds, each shown as a variable.
 */
public class DetailedVariableInfo {
  private final VariableInfo myInfo;
  private final List<VariableInfo> myAttributes;

  public DetailedVariableInfo(VariableInfo info, List<VariableInfo> attributes) {
    // Both values are kept as given; the attributes list is not copied.
    myInfo = info;
    myAttributes = attributes;
  }

  public VariableInfo getInfo() {
    return myInfo;
  }

  public List<VariableInfo> getAttributes() {
    return myAttributes;
  }
}
