/*
 * Handles one client's connection on the server side. It accepts a command from the client,
 * rebases it over external commands from other clients that this client has not yet confirmed, and
 * checks it against the server's policy and the root's state. It then executes, persists and
 * broadcasts the command, or rejects it. External commands are queued per root and removed from
 * the head as commandAccepted confirms them. After a rejection, incoming commands for that root
 * are dropped until rejectionHandled reports the same command id.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPrintOperationUtil;
import jetbrains.ocelot.ot.model.entity.OperationRootIdInfo;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootOperationsUtil;
import jetbrains.ocelot.ot.model.protocol.server.ServerEntityContext.CommandExecutionResult;
import jetbrains.ocelot.ot.model.protocol.server.ServerEntityContext.CommandExecutionState;

public class DefaultOtServerPort extends BaseOtServerPort {
  private static final Logger LOG = Logger.getLogger(DefaultOtServerPort.class.getName());
  private final TimeSupplier myTimeSupplier;
  /**
   * Holds at most one pending rejection per root, and a newer rejection for the same root
   * overwrites the older one. While an entry exists, shouldProcessReceivedCommand silently ignores
   * every incoming command for that root.
   */
  private final Map<EntityId,RootCommandId> myNotHandledRejections = new HashMap<>();
  /**
   * Per root, keeps the external commands in arrival order until commandAccepted confirms them.
   * After a commit, the whole queue is swapped for the rebased copies.
   */
  private Map<EntityId,Queue<Command>> myExternalCommandsMap = new HashMap<>();

  public DefaultOtServerPort(OtPortServer server, ConnectionData connectionData, LoadingPolicy loadingPolicy, TimeSupplier timeSupplier) {
    super(server, connectionData, loadingPolicy);
    myTimeSupplier = timeSupplier;
  }

  @Override
  protected void commandReceived(Command incomingCommand) {
    if (!shouldProcessReceivedCommand(incomingCommand)) {
      return;
    }

    // Only the ids and operation are taken from the server-transformed command. The policy check
    // below still receives the untransformed incomingCommand.
    final Command command = getServer().transformIncoming(getCredentials(), incomingCommand);

    EntityId rootId = command.getCommandId().getRootId();

    RootCommandId commandId = command.getCommandId();
    Operation<EntityContext> commandOp = command.getOperation();

    // The loop rebases the client op past each queued external command, and rebases each external
    // past the client op. With queue [E1, E2] and op c: E1' = c.transform(E1,false) and c1 =
    // E1.transform(c,true). Then E2' = c1.transform(E2,false) and c2 = E2.transform(c1,true). The
    // result c2 applies after E1 and E2, and E1', E2' apply after c2.
    Queue<Command> transformedExternalCommands = new LinkedList<Command>();
    Queue<Command> rootExternalCommandsQueue = getRootCommandsQueue(rootId);
    try {
      for (Command external : rootExternalCommandsQueue) {
        Operation<EntityContext> externalOp = external.getOperation();
        transformedExternalCommands.add(external.replaceOperation(commandOp.transform(externalOp, false)));
        commandOp = externalOp.transform(commandOp, true);
      }
    } catch (Throwable t) {
      onOperationFailure(command, commandOp, t, RejectionReason.INVALID_OPERATION);
      return;
    }

    AnnotatedOperation<EntityContext> annotatedOperation = new AnnotatedOperation<EntityContext>(getCredentials().getUserId(), myTimeSupplier.get(), commandOp);

    boolean operationRestrictionPolicyAllows = getServer().canApply(rootId, incomingCommand, getConnectionData());

    boolean rootStateValid;
    try {
      // canApplyToRoot may query persistence, so a throw here is reported as INTERNAL_ERROR rather
      // than as a bad operation.
      rootStateValid = canApplyToRoot(rootId, annotatedOperation);
    } catch (Throwable throwable) {
      onOperationFailure(command, commandOp, throwable, RejectionReason.INTERNAL_ERROR);
      return;
    }

    if (operationRestrictionPolicyAllows && rootStateValid) {
      // An unwatched root reaches this point only when canApplyToRoot accepted the op as adding a
      // root that does not exist in persistence.
      if (!isRootWatched(rootId)) {
        // If the server is loading this root for this port, the add is refused instead of marking
        // the root loaded twice.
        if (getServer().isRootLoading(rootId, this)) {
          onOperationFailure(command, commandOp, new IllegalStateException("add root when it is loading"), RejectionReason.INTERNAL_ERROR);
          return;
        } else {
          // automatically load root, if it is not already loaded
          rootLoaded(rootId);
        }
      }

      // The op is applied to the server model first, and persisted only if the result is COMMIT.
      CommandExecutionState executionState = getServer().executeOperation(rootId, annotatedOperation);
      CommandExecutionResult result = executionState.getResult();
      if (result == CommandExecutionResult.COMMIT) {
        int baseVersion;

        try {
          // Persisting yields the base version. If it throws, the inverse op undoes the model
          // change before rejecting, and removals from the inverse are then processed.
          baseVersion = getServer().getPersistenceProvider().add(commandId, annotatedOperation);
        } catch (Throwable throwable) {
          CommandExecutionState invertState = getServer().executeOperation(rootId, annotatedOperation.invert());
          onOperationFailure(command, commandOp, throwable, RejectionReason.INTERNAL_ERROR);
          getServer().processEntityRemovalsIfAny(invertState);
          return;
        }

        // Installed only after a successful persist, so a failed command keeps the old queue. The
        // queue always exists here, because it was created when it was read before the loop.
        resetRootCommandsQueue(rootId, transformedExternalCommands);

        Command cmd = new Command(commandId, baseVersion, annotatedOperation);
        getServer().fireChange(cmd, this);
        // The client learns the versions of its command, and removals from the execution are
        // handled only after the change is broadcast and acknowledged.
        getOutput().commandAccepted(cmd.getCommandId(), cmd.getBaseVersion(), cmd.getResultVersion());
        getServer().processEntityRemovalsIfAny(executionState);
      } else {
        // A new root that the rollback took away again is no longer watched.
        if (getRootFromServerModel(rootId) == null) {
          rootUnloaded(rootId);
        }
        // The rejection logs the annotated, rebased op, not the original one.
        onOperationFailure(command, annotatedOperation, null, RejectionReason.INVALID_OPERATION);
        // A failed rollback is still reported as INVALID_OPERATION to the client, but it also
        // marks the root corrupted server-wide.
        if (result == CommandExecutionResult.ROLLBACK_FAILURE) {
          getServer().fireRootCorrupted(rootId);
        }
      }
    } else {
      LOG.warning(
        wrapMsg("reject command: operationRestrictionPolicyAllows=" + operationRestrictionPolicyAllows
                        + ", rootStateValid=" + rootStateValid
                        + ", command id = " + incomingCommand.getCommandId()
                        + "op=\n" + EntityPrintOperationUtil.logOperation(annotatedOperation))
      );
      // Both a policy denial and an invalid root state are reported to the client as
      // ACCESS_DENIED.
      processWrongOperation(commandId, RejectionReason.ACCESS_DENIED);
    }
  }

  /**
   * Logs the failure, then rejects the command; the override below also blocks the root until the
   * rejection is handled.
   */
  private void onOperationFailure(Command cmd, Operation<?> failedOp, Throwable t, RejectionReason reason) {
    logOperationFailure(cmd, failedOp, t);
    processWrongOperation(cmd.getCommandId(), reason);
  }

  /**
   * Drops commands for a root with an unhandled rejection. Commands whose operation does not match
   * their root id are rejected, which also blocks that root.
   */
  private boolean shouldProcessReceivedCommand(Command command) {
    if (myNotHandledRejections.containsKey(command.getCommandId().getRootId())) {
      return false;
    }
    String errorMessage = checkRootIdConsistency(command);
    if (errorMessage != null) {
      LOG.warning(wrapMsg("inconsistent command id and operation: " + errorMessage + "\ncommand=" + command));
      processWrongOperation(command.getCommandId(), RejectionReason.INVALID_OPERATION);
      return false;
    }
    return true;
  }

  /**
   * Returns null when consistent, or otherwise a message describing the mismatch.
   */
  private String checkRootIdConsistency(Command command) {
    OperationRootIdInfo info = new OperationRootIdInfo(command.getOperation());
    if (!info.isValidTransaction()) {
      return info.getErrorMessage();
    }
    EntityId opRootId = info.getRootId(); // can be null in case of only attribute operations
    EntityId cmdRootId = command.getCommandId().getRootId();
    // An op that touches only attributes has no root id, so it passes without comparison.
    if (opRootId != null && !opRootId.equals(cmdRootId)) {
      return "operation root id = '" + opRootId + "', command entity id = '" + cmdRootId + "'";
    }
    return null;
  }

  private void logOperationFailure(Command cmd, Operation<?> failedOp, Throwable t) {
    // Reading the queue here creates an empty one for the root if none existed yet.
    Queue<Command> externalCommands = getRootCommandsQueue(cmd.getCommandId().getRootId());
    String msg = "operation execution failed: user=" + getCredentials().getUserId()
                   + "\ncommandId=" + cmd.getCommandId()
                   + ", " + cmd.getBaseVersion() + "->" + cmd.getResultVersion()
                   + "\nexternal operations size=" + externalCommands.size()
                   + "\nfailed op=" + failedOp;
    LOG.log(Level.WARNING, wrapMsg(msg), t);
  }

  @Override
  protected void rejectionHandled(RootCommandId id) {
    EntityId rootId = id.getRootId();
    RootCommandId notHandledId = myNotHandledRejections.get(rootId);
    // Only the recorded id unblocks the root. A handled notice for an older rejection is ignored
    // once a newer one has been recorded.
    if (id.equals(notHandledId)) {
      myNotHandledRejections.remove(rootId);
    }
  }

 @Override
  protected void commandAccepted(RootCommandId id) {
    Queue<Command> externalCommands = getRootCommandsQueue(id.getRootId());
    // Confirmations must match the queue head in order. On a mismatch or an empty queue, nothing
    // is removed: the queue is dumped to the log and reported through the internal error handler.
    if (externalCommands.isEmpty() || !externalCommands.peek().getCommandId().equals(id)) {
      StringBuilder sb = new StringBuilder("\n");
      sb.append("TRACE: commandAccepted by port=").append(this).append("\n");
      sb.append("TRACE: the external commands size=").append(externalCommands.size()).append("\n");
      if (!externalCommands.isEmpty()) {
        sb.append("TRACE: the external commands peek command id: ").append(externalCommands.peek().getCommandId()).append("\n");
      }
      sb.append("TRACE:               the accepted command id: ").append(id).append("\n");
      if (!externalCommands.isEmpty()) {
        sb.append("TRACE: external commands queue\n");
        for(Command command : externalCommands) {
          sb.append("(").append(command.getBaseVersion()).append(" -> ").append(command.getResultVersion()).append(" ").append(command.getCommandId()).append(")").append("\n");
        }
      }
      LOG.severe(wrapMsg(sb.toString()));
      getInternalErrorHandler().accept(new RuntimeException("Unexpected commandAccepted() received"));
    } else {
      externalCommands.poll();
    }
  }

  @Override
  protected void onExternalCommandReceived(Command command) {
    getRootCommandsQueue(command.getCommandId().getRootId()).add(command);
  }

  @Override
  void processWrongOperation(RootCommandId commandId, RejectionReason reason) {
    // The root is recorded before the base class sends the rejection.
    myNotHandledRejections.put(commandId.getRootId(), commandId);
    super.processWrongOperation(commandId, reason);
  }

  /**
   * Creates the root's queue lazily, so callers never receive null.
   */
  private Queue<Command> getRootCommandsQueue(EntityId rootId) {
    if (!myExternalCommandsMap.containsKey(rootId)) {
      myExternalCommandsMap.put(rootId, new LinkedList<Command>());
    }
    return myExternalCommandsMap.get(rootId);
  }

  private void resetRootCommandsQueue(EntityId rootId, Queue<Command> queue) {
    if (!myExternalCommandsMap.containsKey(rootId)) {
      throw new IllegalStateException("No commands queue found for root " + rootId);
    }
    myExternalCommandsMap.put(rootId, queue);
  }

  /**
   * The cases are: an add to a loaded root gives false; any other op on a loaded root gives true
   * only if the server model has the root. On an unloaded root, only an add of a root that is
   * absent from persistence gives true.
   */
  private boolean canApplyToRoot(EntityId rootId, Operation<EntityContext> operation) {
    boolean isAdd = RootOperationsUtil.isValidAddOperation(rootId, operation);
    boolean isLoaded = isRootWatched(rootId);
    if (isAdd && isLoaded) {
      LOG.warning(wrapMsg("root " + rootId + " is already loaded, op=\n" + EntityPrintOperationUtil.logOperation(operation)));
      return false;
    } else if (isLoaded) {
      if (getRootFromServerModel(rootId) == null) {
        LOG.warning(wrapMsg("no root " + rootId + " at server model though it is marked loaded at port"));
        return false;
      }
      return true;
    } else {
      boolean rootExists = getServer().getPersistenceProvider().exists(rootId);
      if (isAdd && !rootExists) {
        return true;
      }
      LOG.warning(wrapMsg("root " + rootId + ", loaded=false, adding=" + isAdd + ", exists=" + rootExists +", op=\n" + EntityPrintOperationUtil.logOperation(operation)));
      return false;
    }
  }

  public int getNotHandledRejectionsSize() {
    return myNotHandledRejections.size();
  }

  /**
   * Returns the live queue itself, creating it if absent.
   */
  public Queue<Command> getExternalCommands(EntityId rootId) {
    return getRootCommandsQueue(rootId);
  }
}
