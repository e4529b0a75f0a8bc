package jetbrains.ocelot.ot.model.ot.command;

import java.util.ArrayList;
import java.util.List;

import jetbrains.datalore.base.typedKey.TypedKey;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Records the edits of an entity context: those made while {@link #execute} runs make one command,
 * told to the listeners when it ends; an edit made outside of it is a command of its own. Operations
 * from elsewhere go through {@link #executeExternal}, unrecorded.
 */
public class EntityContextCommandProcessor implements OtCommandProcessor<EntityContext> {
  public static final TypedKey<EntityContextCommandProcessor> KEY = new TypedKey<>("EntityContextCommandProcessor");

  private final EntityContext myModel;
  private final Listeners<OtCommandAdapter<EntityContext>> myListeners = new Listeners<>();
  private List<Operation<EntityContext>> myCommand;
  private boolean myExternal;

  public EntityContextCommandProcessor(EntityContext model) {
    myModel = model;
    // The condition is false during executeExternal, so edits made then are not tracked.
    new EntityContextOperationsTracker(model, () -> !myExternal) {
      @Override
      protected void operationHappened(Operation<EntityContext> operation) {
        // Inside execute the operation joins the command; outside it, the operation is reported
        // alone at once.
        if (myCommand != null) {
          myCommand.add(operation);
        } else {
          myListeners.fire(l -> l.onOperationPerformed(operation));
        }
      }
    };
  }

  public EntityContext getModel() {
    return myModel;
  }

  /**
   * A call inside a running command joins that command. The edits made before a failure still
   * make a command.
   */
  @Override
  public void execute(Runnable command) {
    // A nested call runs inside the outer command, which reports everything once.
    if (myCommand != null) {
      command.run();
      return;
    }
    myCommand = new ArrayList<>();
    try {
      command.run();
    } finally {
      // myCommand is cleared before listeners run, so an edit a listener makes is reported on its
      // own.
      List<Operation<EntityContext>> ops = myCommand;
      myCommand = null;
      // A command that changed nothing is not reported; a single edit is reported as itself.
      if (!ops.isEmpty()) {
        Operation<EntityContext> op = CompositeOperation.compose(ops);
        myListeners.fire(l -> l.onOperationPerformed(op));
      }
    }
  }

  /**
   * Applies an operation that comes from elsewhere, such as the server, without recording it.
   */
  public void executeExternal(Operation<EntityContext> op) {
    // Reset in finally, so a failing operation does not stop tracking later edits.
    myExternal = true;
    try {
      op.execute(myModel);
    } finally {
      myExternal = false;
    }
    // Listeners hear of the operation only after it ran without throwing.
    myListeners.fire(l -> l.onExternalOperationPerformed(op));
  }

  @Override
  public Registration addListener(OtCommandAdapter<EntityContext> listener) {
    return myListeners.add(listener);
  }
}
