/*
 * Replaces a whole model and carries both the old and the new model, so invert just swaps them and
 * a transform through a concurrent edit rebases the old model.
 */
package jetbrains.ocelot.ot.model.node.ot;

import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Replaces a whole model (null for none) with a copy of another. A concurrent edit of the replaced model is lost;
 * of two concurrent replacements the server's stays.
 */
public class SetModelOperation extends BaseOperation<Model> {
  private final Model myOldModel;
  private final Model myNewModel;

  public SetModelOperation(Model oldModel, Model newModel) {
    myOldModel = oldModel;
    myNewModel = newModel;
  }

  public Model getOldModel() {
    return myOldModel;
  }

  public Model getNewModel() {
    return myNewModel;
  }

  @Override
  public Model execute(Model model) {
    // Ignores the given model and returns a copy of the stored new model rather than the stored
    // instance.
    return myNewModel == null ? null : myNewModel.copy();
  }

  @Override
  public Operation<Model> invert() {
    return new SetModelOperation(myNewModel, myOldModel);
  }

  @Override
  protected Operation<Model> doTransform(Operation<Model> other, boolean server) {
    // Only a client-side replacement that meets another replacement turns it into a switch from
    // this one's model to the other's. As the server, or against any other operation, the other
    // operation becomes a nop.
    if (other instanceof SetModelOperation && !server) {
      return new SetModelOperation(myNewModel, ((SetModelOperation) other).myNewModel);
    }
    return new NopOperation<>();
  }

  @Override
  protected Operation<Model> doTransformThrough(Operation<Model> other, boolean server) {
    // Rebases the old model by running the concurrent operation on a copy of it, so that invert
    // restores the state after both; the new model is kept as is.
    return new SetModelOperation(myOldModel == null ? null : other.execute(myOldModel.copy()), myNewModel);
  }

  @Override
  public String toString() {
    return "setModel";
  }
}
