package jetbrains.ocelot.ot.model.ot.undo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.OtCommandAdapter;
import jetbrains.ocelot.ot.model.ot.command.OtCommandProcessor;

/**
 * Undo and redo in several stacks. A fresh inspector tells for each local command which part to undo
 * and which stacks it edits (they get its inverse on top, shared, and lose their redo) or removes
 * (they are dropped). A stack holds inverses each made for the state the one above it leaves, so every
 * other operation, local or external, is moved down the stacks it did not go on; stacks whose ids the
 * model no longer gives are dropped. At most maxStackSize undos are kept a stack, the oldest go first.
 */
public class MultipleStacksUndoManager<ModelT> {
  private final ModelT myModel;
  private final OtCommandProcessor<ModelT> myProcessor;
  private final int myMaxStackSize;
  private final Function<ModelT, Iterable<UndoStackId>> myStackIdsGetter;
  private final Supplier<OperationUndoInspector<ModelT>> myInspectorSupplier;
  private final Map<UndoStackId, LinkedList<Entry<ModelT>>> myUndo = new HashMap<>();
  private final Map<UndoStackId, LinkedList<Entry<ModelT>>> myRedo = new HashMap<>();
  private UndoStackId myRunningStackId;
  private boolean myRedoing;

  public MultipleStacksUndoManager(ModelT model, OtCommandProcessor<ModelT> processor, int maxStackSize,
      Function<ModelT, Iterable<UndoStackId>> stackIdsGetter, Supplier<OperationUndoInspector<ModelT>> inspectorSupplier) {
    myModel = model;
    myProcessor = processor;
    myMaxStackSize = maxStackSize;
    myStackIdsGetter = stackIdsGetter;
    myInspectorSupplier = inspectorSupplier;
    processor.addListener(new OtCommandAdapter<ModelT>() {
      @Override
      public void onOperationPerformed(Operation<ModelT> op) {
        onCommand(op);
      }

      @Override
      public void onExternalOperationPerformed(Operation<ModelT> op) {
        // External operations are on no stack, so every stack is moved through them.
        transformThrough(op, Collections.emptySet());
        retainStacks();
      }
    });
  }

  public boolean canUndo(UndoStackId id) {
    return !myUndo.getOrDefault(id, new LinkedList<>()).isEmpty();
  }

  public boolean canRedo(UndoStackId id) {
    return !myRedo.getOrDefault(id, new LinkedList<>()).isEmpty();
  }

  /**
   * Runs the latest undo of the stack as a command; it is taken off every stack that shares it.
   */
  public void undo(UndoStackId id) {
    run(id, myUndo, false);
  }

  public void redo(UndoStackId id) {
    run(id, myRedo, true);
  }

  private void run(UndoStackId id, Map<UndoStackId, LinkedList<Entry<ModelT>>> stacks, boolean redo) {
    // Precondition: canUndo or canRedo is true for id; an unknown or empty stack throws.
    Entry<ModelT> entry = stacks.get(id).removeLast();
    for (List<Entry<ModelT>> stack : stacks.values()) {
      // Entry does not override equals, so this removes that same shared object from every stack
      // holding it.
      stack.remove(entry);
    }
    // Lets onCommand tell the command that results apart from a user edit.
    myRunningStackId = id;
    myRedoing = redo;
    try {
      myProcessor.execute(() -> entry.myOperation.execute(myModel));
    } finally {
      // Cleared even if the command throws, so later commands count as user edits.
      myRunningStackId = null;
    }
  }

  private void onCommand(Operation<ModelT> op) {
    if (myRunningStackId != null) {
      // The stack that ran is already consistent with the new state once its top is taken off, so
      // it is not moved.
      transformThrough(op, Collections.singleton(myRunningStackId));
      // An undo puts its inverse on redo and a redo puts its inverse on undo, both for the stack
      // that ran.
      push(myRedoing ? myUndo : myRedo, myRunningStackId, new Entry<>(op.invert()));
    } else {
      // A fresh inspector for each command decides the undoable part of op and which stacks it
      // edits or removes.
      OperationUndoData<ModelT> data = myInspectorSupplier.get().inspect(op);
      // A nop undo part goes on no stack, so every stack is moved through op.
      Set<UndoStackId> edited = data.getOperation().isNop() ? Collections.emptySet() : data.getStacksData().getEditedStackIds();
      transformThrough(op, edited);
      // One Entry object is shared by all edited stacks, so undoing it from one takes it off all
      // of them.
      Entry<ModelT> entry = new Entry<>(data.getOperation().invert());
      for (UndoStackId id : edited) {
        push(myUndo, id, entry);
        // A new edit invalidates the stack's redo history.
        myRedo.remove(id);
      }
      // Removal comes after the push, so a stack that is both edited and removed ends up gone.
      myUndo.keySet().removeAll(data.getStacksData().getRemovedStackIds());
      myRedo.keySet().removeAll(data.getStacksData().getRemovedStackIds());
    }
    retainStacks();
  }

  private void push(Map<UndoStackId, LinkedList<Entry<ModelT>>> stacks, UndoStackId id, Entry<ModelT> entry) {
    LinkedList<Entry<ModelT>> stack = stacks.computeIfAbsent(id, k -> new LinkedList<>());
    stack.addLast(entry);
    // With a maximum of 100, for example, the 101st push drops the oldest entry.
    if (stack.size() > myMaxStackSize) {
      stack.removeFirst();
    }
  }

  /**
   * Moves the stacks other than {@code skipped} through {@code op}, which ran on the state their tops
   * were made for: each entry from the top down is moved through {@code op} as seen from below the
   * entries above it; {@code op} wins ties. An entry in several stacks is moved once.
   */
  private void transformThrough(Operation<ModelT> op, Set<UndoStackId> skipped) {
    // Keyed by identity. It holds each moved entry's operation from before the move, so a shared
    // entry is moved once and its old form is reused.
    Map<Entry<ModelT>, Operation<ModelT>> before = new IdentityHashMap<>();
    for (Map<UndoStackId, LinkedList<Entry<ModelT>>> stacks : Arrays.asList(myUndo, myRedo)) {
      stacks.forEach((id, stack) -> {
        if (skipped.contains(id)) return;
        Operation<ModelT> other = op;
        for (Iterator<Entry<ModelT>> it = stack.descendingIterator(); it.hasNext(); ) {
          Entry<ModelT> entry = it.next();
          // A shared entry that was already moved uses its old form to carry other further down.
          Operation<ModelT> old = before.containsKey(entry) ? before.get(entry) : entry.myOperation;
          if (!before.containsKey(entry)) {
            before.put(entry, old);
            // op is passed as the server side, so it wins ties against the undo entry.
            entry.myOperation = other.transform(old, true);
          }
          // other becomes op as seen below this entry, ready for the next entry down.
          other = old.transform(other, false);
        }
      });
    }
  }

  private void retainStacks() {
    Set<UndoStackId> ids = new HashSet<>();
    // Stacks whose ids the model no longer gives are dropped.
    myStackIdsGetter.apply(myModel).forEach(ids::add);
    myUndo.keySet().retainAll(ids);
    myRedo.keySet().retainAll(ids);
  }

  /**
   * Compared by identity, since equals is not overridden.
   */
  private static final class Entry<ModelT> {
    /**
     * Replaced in place whenever the stack is moved through another operation.
     */
    private Operation<ModelT> myOperation;

    Entry(Operation<ModelT> operation) {
      myOperation = operation;
    }
  }
}
