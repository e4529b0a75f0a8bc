package jetbrains.ocelot.ot.model.protocol.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;

/**
 * The commands of one root that the server has not acknowledged, oldest first. The first of them
 * went out on the present connection; the rest wait to be sent. A command that never went out
 * takes the next local edit into it through the merger.
 */
public class CommandQueue {
  private final OperationsMerger myMerger;
  private final LinkedList<Command> myCommands;
  /**
   * How many commands from the head count as sent on this connection; those from this index on
   * wait to be sent.
   */
  private int mySent;
  /**
   * True while the last command was added locally and not yet taken for sending, so it may still
   * absorb the next edit.
   */
  private boolean myLastFresh;

  CommandQueue(OperationsMerger merger, List<Command> commands) {
    myMerger = merger;
    myCommands = new LinkedList<>(commands);
  }

  void add(Command command) {
    // Merges only into a command that has not gone out: mySent < size means the last one is
    // unsent. With three commands and two sent, the third absorbs the new edit.
    if (myLastFresh && mySent < myCommands.size()) {
      Command last = myCommands.removeLast();
      command = last.replaceOperation(myMerger.merge(Arrays.asList(last.getOperation(), command.getOperation())));
    }
    myCommands.add(command);
    myLastFresh = true;
  }

  public List<Command> getCommands() {
    return new ArrayList<>(myCommands);
  }

  public boolean isEmpty() {
    return myCommands.isEmpty();
  }

  Command peek() {
    return myCommands.peek();
  }

  Command get(RootCommandId id) {
    for (Command command : myCommands) {
      if (command.getCommandId().equals(id)) {
        return command;
      }
    }
    return null;
  }

  /**
   * The head command, acknowledged by the server, leaves the queue.
   */
  void poll() {
    myCommands.poll();
    // Clamped at zero: after markUnsent or removeHead nothing counts as sent, yet the head may
    // still be acknowledged.
    mySent = Math.max(0, mySent - 1);
    // An empty queue has no last command left to merge into.
    myLastFresh &= !myCommands.isEmpty();
  }

  /**
   * The commands not sent on this connection yet; from now on they count as sent.
   */
  List<Command> takeUnsent() {
    // Copied, so later changes to the queue do not reach the returned list.
    List<Command> unsent = new ArrayList<>(myCommands.subList(mySent, myCommands.size()));
    mySent = myCommands.size();
    myLastFresh = false;
    return unsent;
  }

  /**
   * All commands are to be sent again, as after a new connection or a rejection.
   */
  void markUnsent() {
    mySent = 0;
  }

  /**
   * Moves the queued commands past a concurrent operation of the server, which wins ties; returns
   * that operation moved past them, to be applied over them.
   */
  Operation<EntityContext> transform(Operation<EntityContext> external) {
    for (ListIterator<Command> it = myCommands.listIterator(); it.hasNext(); ) {
      Command command = it.next();
      Operation<EntityContext> own = command.getOperation();
      // The own command is moved past the external one, with the server's side winning ties. Then
      // the external one is moved past that command, so it fits on top of the next.
      it.set(command.replaceOperation(external.transform(own, true)));
      external = own.transform(external, false);
    }
    return external;
  }

  /**
   * Takes the head command out as if it had never been made: returns what undoes it on the present
   * model, and the later commands are moved to go without it.
   */
  Operation<EntityContext> removeHead() {
    // Expects a non-empty queue. Everything counts as unsent afterwards, since the later commands
    // change when moved.
    Operation<EntityContext> undo = myCommands.poll().getOperation().invert();
    mySent = 0;
    return transform(undo);
  }

  /**
   * Empties the queue; returns what undoes all of its commands on the present model.
   */
  Operation<EntityContext> clear() {
    List<Operation<EntityContext>> undo = new ArrayList<>();
    // Newest first: the newest command was applied last, so its inverse must come first.
    for (Iterator<Command> it = myCommands.descendingIterator(); it.hasNext(); ) {
      undo.add(it.next().getOperation().invert());
    }
    myCommands.clear();
    mySent = 0;
    myLastFresh = false;
    return CompositeOperation.compose(undo);
  }
}
