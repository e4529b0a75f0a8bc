/*
 * Records the operations done on one entity context while a change runs, so that a failed change
 * can be undone. execute opens a fresh list that the tracker fills with each operation. A listener
 * on the root set remembers a root removed meanwhile. On success the state carries that root. On
 * failure the recorded operations are inverted and run last to first. A non-null myChanges marks a
 * running change, and operations or root removals outside execute are ignored.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextOperationsTracker;

/**
 * The model of a server, changed in transactions: the changes a failing change made are undone in
 * reverse order, and a removed root is reported.
 */
public class ServerEntityContext {
  private static final Logger LOG = Logger.getLogger(ServerEntityContext.class.getName());
  private final EntityContext myContext;
  private final String myName;
  private final EntityContextOperationsTracker myTracker;
  private final Registration myRootsRegistration;
  /**
   * Null outside execute; the tracker and the root listener record only while it is set.
   */
  private List<Operation<EntityContext>> myChanges;
  /**
   * The last root removed during the current change: removing A and then B leaves B, and removing
   * A and then adding A back leaves null.
   */
  private EntityId myRemovedRoot;

  public ServerEntityContext(EntityContext context, String name) {
    myContext = context;
    myName = name;
    myTracker = new EntityContextOperationsTracker(context) {
      @Override
      protected void operationHappened(Operation<EntityContext> operation) {
        if (myChanges != null) {
          myChanges.add(operation);
        }
      }
    };
    myRootsRegistration = context.getRootEntities().addListener(new CollectionAdapter<Entity>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends Entity> event) {
        // Only the root recorded as removed is cleared, so re-adding a different root keeps the
        // recorded removal.
        if (myChanges != null && event.getNewItem().getId().equals(myRemovedRoot)) {
          myRemovedRoot = null;
        }
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends Entity> event) {
        if (myChanges != null) {
          myRemovedRoot = event.getOldItem().getId();
        }
      }
    });
  }

  public EntityContext getContext() {
    return myContext;
  }

  public void dispose() {
    myTracker.dispose();
    myRootsRegistration.remove();
  }

  /**
   * Runs a change; when it throws, what it changed so far is undone.
   */
  public CommandExecutionState execute(Runnable change) {
    // The local reference is kept because the field is cleared before the rollback walks the list.
    List<Operation<EntityContext>> changes = myChanges = new ArrayList<>();
    myRemovedRoot = null;
    try {
      change.run();
      return new CommandExecutionState(CommandExecutionResult.COMMIT, myRemovedRoot);
    } catch (Throwable t) {
      LOG.log(Level.WARNING, myName + ": change failed, rolling back " + changes.size() + " operations", t);
      // Cleared before undoing, so the tracker does not append the inverse operations to the list
      // being undone, and rollback removals are not recorded as the removed root.
      myChanges = null;
      try {
        // For recorded operations [a, b, c], this runs c inverted, then b inverted, then a
        // inverted, so each inverse sees the state its operation produced.
        for (int i = changes.size() - 1; i >= 0; i--) {
          changes.get(i).invert().execute(myContext);
        }
        // No removed root is reported after a rollback, since the change is treated as not having
        // happened.
        return new CommandExecutionState(CommandExecutionResult.ROLLBACK_SUCCESS, null);
      } catch (Throwable rollbackFailure) {
        LOG.log(Level.SEVERE, myName + ": rollback failed", rollbackFailure);
        // Inverses run before the failing one stay applied, so the model may be left partly
        // undone.
        return new CommandExecutionState(CommandExecutionResult.ROLLBACK_FAILURE, null);
      }
    } finally {
      // Runs on every path, including commit, so nothing is recorded between changes.
      myChanges = null;
    }
  }

  public enum CommandExecutionResult {
    COMMIT, ROLLBACK_SUCCESS, ROLLBACK_FAILURE
  }

  /**
   * How a change ended, and the root it removed, if any.
   */
  public static class CommandExecutionState {
    private final CommandExecutionResult myResult;
    private final EntityId myRemovedRoot;

    CommandExecutionState(CommandExecutionResult result, EntityId removedRoot) {
      myResult = result;
      myRemovedRoot = removedRoot;
    }

    public CommandExecutionResult getResult() {
      return myResult;
    }

    public boolean isRolledBack() {
      // True for both rollback results, whether or not the undo itself succeeded.
      return myResult != CommandExecutionResult.COMMIT;
    }

    public boolean isRollbackSuccessful() {
      return myResult == CommandExecutionResult.ROLLBACK_SUCCESS;
    }

    public EntityId getRemovedRoot() {
      return myRemovedRoot;
    }
  }
}
