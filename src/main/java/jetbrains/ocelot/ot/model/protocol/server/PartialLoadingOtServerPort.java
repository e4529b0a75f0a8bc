/*
 * Sits between a client and a wrapped base port and keeps a tree of the entities the client holds.
 * On input, it answers load itself, and it updates the tree before reconnect and unload go on to
 * the wrapped port. On output, it cuts each command's operation down to the tree. After each
 * command sent or accepted, it drops from the tree the entities that are gone from the server's
 * model. Answers to a load go straight to the raw output kept by setOutput, so setOutput must come
 * before any load.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChildSetItemOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.entity.ot.move.MoveOperation;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.LoadedEntitiesTree;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootReconnectData;
import jetbrains.ocelot.ot.model.protocol.server.history.EntityWithVersions;

/**
 * A port whose client holds only the entities it loaded, with the way to them from their root. A
 * load is answered with one command that adds the entities the loading policy allows; the commands
 * sent to the client are cut down to what it holds.
 */
public class PartialLoadingOtServerPort extends OtServerPortWrapper<BaseOtServerPort> {
  private final LoadedEntitiesTree myTree = new LoadedEntitiesTree();
  private OtChannel myInput;
  private OtChannel myOutput;

  public PartialLoadingOtServerPort(BaseOtServerPort port) {
    super(port);
  }

  @Override
  public OtChannel getInput() {
    // Built once, so every call returns the same proxy.
    if (myInput == null) {
      myInput = ChannelInterceptor.wrap(super.getInput(), (message, args) -> {
        // Returning true keeps the wrapped port's own load from running; reconnect and unload
        // return false and still reach it once the tree is updated.
        if (message.equals("load")) {
          load((LoadCommandId) args[0]);
          return true;
        }
        if (message.equals("reconnect")) {
          // The second argument holds the roots; each one's tree element is added with no parent
          // before the wrapped port sends the history.
          for (RootReconnectData data : (Collection<RootReconnectData>) args[1]) {
            myTree.add(null, data.getTreeElement());
          }
        } else if (message.equals("unload")) {
          for (EntityId rootId : (Collection<EntityId>) args[1]) {
            myTree.remove(rootId);
          }
        }
        return false;
      });
    }
    return myInput;
  }

  @Override
  public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
    // Kept unwrapped so that the answers of load skip cut, since their build command already holds
    // only the allowed entities.
    myOutput = output;
    super.setOutput(ChannelInterceptor.wrap(output, (message, args) -> {
      if (message.equals("commandReceived")) {
        Command command = (Command) args[0];
        // Replacing the argument in place makes the wrapped channel forward the cut command
        // instead of the original.
        args[0] = command.replaceOperation(cut(command.getOperation()));
      }
      if (message.equals("commandReceived") || message.equals("commandAccepted")) {
        // This runs before the message is forwarded, so the tree drops entities that are gone from
        // the server's model.
        myTree.retainAll(getModel().getAllEntities());
      }
      return false;
    }), internalErrorHandler);
  }

  private EntityContext getModel() {
    return getPort().getServer().getCurrentModel();
  }

  private void load(LoadCommandId id) {
    BaseOtServerPort port = getPort();
    EntityId rootId = id.getRootId();
    CommandId commandId = id.getCommandId();
    Set<EntityId> refused = new HashSet<>();
    // Refused references are collected, not logged; a failure of the check or of getting the root
    // becomes loadRejected with the throwable's reason.
    port.getLoader().canBeLoaded(commandId, rootId, id.getReferences(), (entityId, t) -> refused.add(entityId))
        .flatMap(v -> port.getLoader().getRoot(commandId, new EntityReference(rootId), false))
        .onResult(root -> sendLoaded(id, root, refused), t -> myOutput.loadRejected(id, BaseOtServerPort.reasonOf(t)));
  }

  private void sendLoaded(LoadCommandId id, EntityWithVersions root, Set<EntityId> refused) {
    List<Operation<EntityContext>> ops = new ArrayList<>();
    for (EntityReference reference : id.getReferences()) {
      Entity entity = getModel().getAllEntities().get(reference.getEntityId());
      // An entity is added only if it is in the current model, not refused, under the very root
      // object being loaded, and not already inside a loaded subtree.
      if (entity != null && !refused.contains(entity.getId()) && Entities.getRoot(entity) == root.getEntity() && !myTree.isInLoadedSubtree(entity)) {
        ops.add(new PartialEntityAssemblyOperationBuilder(myTree).buildPartialAssemblyOperation(entity));
        myTree.add(entity);
      }
    }
    EntityId rootId = id.getRootId();
    // If neither an earlier load or reconnect nor this load's additions put the root in the tree,
    // the load is rejected with NOT_FOUND.
    if (!myTree.contains(rootId)) {
      myOutput.loadRejected(id, RejectionReason.NOT_FOUND);
      return;
    }
    getPort().rootLoaded(rootId);
    // With nothing new to add, no command is sent, but the load is still accepted.
    if (!ops.isEmpty()) {
      Interval versions = root.getVersions();
      myOutput.commandReceived(new Command(new RootCommandId(id.getCommandId(), rootId), versions.getLowerBound(), versions.getUpperBound(),
          CompositeOperation.compose(ops)));
    }
    myOutput.loadAccepted(id);
  }

  /**
   * The part of an operation that works on entities the client holds.
   */
  @SuppressWarnings("unchecked")
  private Operation cut(Operation op) {
    // Parts are cut one by one and no-op parts are dropped, so a composite the client holds
    // nothing of composes an empty list.
    if (op instanceof CompositeOperation) {
      List<Operation> kept = new ArrayList<>();
      for (Operation part : ((CompositeOperation<?>) op).getOperations()) {
        Operation cut = cut(part);
        if (!cut.isNop()) {
          kept.add(cut);
        }
      }
      return CompositeOperation.compose((List) kept);
    }
    if (op instanceof AnnotatedOperation) {
      AnnotatedOperation<?> annotated = (AnnotatedOperation<?>) op;
      // The user and time are kept around the cut inner operation.
      return new AnnotatedOperation<>(annotated.getUserId(), annotated.getTime(), cut(annotated.getOperation()));
    }
    if (op instanceof ChangeRootEntityOperation) {
      ChangeRootEntityOperation change = (ChangeRootEntityOperation) op;
      // A change to a root outside the tree becomes a no-op.
      return myTree.contains(change.getRootId()) ? change.createOperation(cutEntity(change.getRootId(), change.getOperation())) : new NopOperation<>();
    }
    if (op instanceof MoveOperation) {
      MoveOperation move = (MoveOperation) op;
      // A move is kept whole only when the tree holds both the old and the new parent; otherwise
      // none of it goes out.
      return myTree.contains(move.getOldParentId()) && myTree.contains(move.getNewParentId()) ? op : new NopOperation<>();
    }
    if (op instanceof RootOperation) {
      return myTree.contains(((RootOperation) op).getRootId()) ? op : new NopOperation<>();
    }
    if (op instanceof ChildSetOperation) {
      ChildSetOperation childSet = (ChildSetOperation) op;
      return childSet.createOperation(cut(childSet.getOperation()));
    }
    if (op instanceof ChangeChildOperation) {
      ChangeChildOperation change = (ChangeChildOperation) op;
      // The role's id decides whether the child change is kept.
      return myTree.contains(change.getRole()) ? change.createOperation(cutEntity(change.getRole(), change.getOperation())) : new NopOperation<>();
    }
    if (op instanceof ChildSetItemOperation) {
      return myTree.contains(((ChildSetItemOperation) op).getId()) ? op : new NopOperation<>();
    }
    // Any other kind of operation becomes a no-op, so it never reaches the client.
    return new NopOperation<>();
  }

  private Operation<Entity> cutEntity(EntityId id, Operation<Entity> op) {
    // A directly loaded entity gets its whole operation; any other entity's operation is cut
    // further.
    return myTree.isDirectlyLoaded(id) ? op : cut(op);
  }
}
