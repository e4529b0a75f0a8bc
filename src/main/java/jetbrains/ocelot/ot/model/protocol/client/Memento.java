package jetbrains.ocelot.ot.model.protocol.client;

import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.EntityContext;

/**
 * A saved client: a copy of its model, local edits included, and the command state of each of its
 * roots. A client built from it goes on where the saved one stopped.
 */
public class Memento {
  private final EntityContext myModel;
  private final List<RootCommandsMemento> myRoots;

  Memento(EntityContext model, List<RootCommandsMemento> roots) {
    myModel = model;
    // A read-only view: changes the caller makes to the given list still show through.
    myRoots = Collections.unmodifiableList(roots);
  }

  /**
   * Empty when no root was saved, whatever the model holds.
   */
  public boolean isEmpty() {
    return myRoots.isEmpty();
  }

  public EntityContext getModel() {
    return myModel;
  }

  List<RootCommandsMemento> getRoots() {
    return myRoots;
  }
}
