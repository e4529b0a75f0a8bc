/*
 * isBusy stops at the first busy part and is false for an empty list; toString joins the name and
 * the list, for example "edt[edt queue 3/10]".
 */
package jetbrains.ocelot.ot.commons.busy;

import java.util.List;

/**
 * The load of several parts together: busy when any part is.
 */
public class CompositeLoadState implements LoadState {
  private final String myName;
  private final List<LoadState> myStates;

  public CompositeLoadState(String name, List<LoadState> states) {
    myName = name;
    myStates = states;
  }

  @Override
  public boolean isBusy() {
    for (LoadState state : myStates) {
      if (state.isBusy()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return myName + myStates;
  }
}
