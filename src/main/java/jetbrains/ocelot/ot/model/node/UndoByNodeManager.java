/*
 * Keeps a separate undo stack for each node that sits under the given roles of a model's root
 * node, inside one model blob of one root entity. The stack-id getter passed to the base manager
 * lists the current undo roots and turns each node id into an UndoStackId through the given
 * factory. The inspector supplier builds a MyOperationUndoInspector that filters each operation
 * down to the parts touching those roots. While filtering, it records which stacks an operation
 * edited or removed.
 */
package jetbrains.ocelot.ot.model.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.modelBlob.ChangeModelBlobOperation;
import jetbrains.ocelot.ot.model.node.ot.ChangeRootNodeOperation;
import jetbrains.ocelot.ot.model.node.ot.SetModelOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.BaseListItemOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.RemoveChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ReplaceChildOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChildListOperation;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.ot.filter.BaseOperationFilter;
import jetbrains.ocelot.ot.model.ot.filter.FilterResponse;
import jetbrains.ocelot.ot.model.ot.undo.MultipleStacksUndoManager;
import jetbrains.ocelot.ot.model.ot.undo.OperationUndoData;
import jetbrains.ocelot.ot.model.ot.undo.OperationUndoInspector;
import jetbrains.ocelot.ot.model.ot.undo.OperationUndoStacksDataBuilder;
import jetbrains.ocelot.ot.model.ot.undo.UndoStackId;

public class UndoByNodeManager extends MultipleStacksUndoManager<EntityContext> {
  /**
   * Allows to use custom strategies for collecting stack ids and inspecting operations.
   */
  public UndoByNodeManager(
    EntityContextCommandProcessor processor,
    int maxStackSize,
    Function<EntityContext, Iterable<UndoStackId>> modelStackIdsGetter,
    Supplier<OperationUndoInspector<EntityContext>> operationInspector
  ) {
    // The model the base manager tracks is taken from the same command processor, so both stay
    // bound to one EntityContext.
    super(processor.getModel(), processor, maxStackSize, modelStackIdsGetter, operationInspector);
  }

  /**
   * Watches given entity for nodes, that are connected to specified modelBlob and registers them as separate undo stack
   * registers. If multiple roots are found, then all of these roots will be added as new undo stack.
   */
  public UndoByNodeManager(
    EntityContextCommandProcessor processor,
    int maxStackSize,
    final EntityId rootId,
    final EntityModelBlobId modelId,
    final NodeChildId undoRootsRole,
    final Function<NodeId, UndoStackId> undoStackIdFactory
  ) {
    // Wraps the single role in a one-element set so that both role-based constructors share the
    // same stack-id and inspector logic.
    this(processor, maxStackSize, rootId, modelId, Collections.singleton(undoRootsRole), undoStackIdFactory);
  }

  /**
   * Both strategies close over rootId, modelId, undoRootsRoles and undoStackIdFactory, so later
   * changes to the passed roles collection are seen by both.
   */
  public UndoByNodeManager(
    EntityContextCommandProcessor processor,
    int maxStackSize,
    final EntityId rootId,
    final EntityModelBlobId modelId,
    final Collection<NodeChildId> undoRootsRoles,
    final Function<NodeId, UndoStackId> undoStackIdFactory
  ) {
    super(
      processor.getModel(),
      processor,
      maxStackSize,
      new Function<EntityContext, Iterable<UndoStackId>>() {
        @Override
        public Iterable<UndoStackId> apply(EntityContext entityContext) {
          Entity source = entityContext.getRoot(rootId);
          Model model = source.get(modelId);
          // A root entity without this model blob yields no stacks at all, not an error.
          if (model == null) return Collections.emptyList();

          List<UndoStackId> stackIds = new ArrayList<>();
          // Stack ids come out grouped by role in the collection's iteration order, then in child
          // order, one id per child node found.
          for (NodeChildId undoRootsRole : undoRootsRoles) {
            for (final Node undoRoot : model.getRootNode().get(undoRootsRole)) {
              stackIds.add(undoStackIdFactory.apply(undoRoot.getId()));
            }
          }
          return stackIds;
        }
      },
      new Supplier<OperationUndoInspector<EntityContext>>() {
        @Override
        public OperationUndoInspector<EntityContext> get() {
          // Each call returns a fresh inspector, and with it a fresh
          // OperationUndoStacksDataBuilder.
          return new MyOperationUndoInspector(rootId, modelId, undoRootsRoles, undoStackIdFactory);
        }
      }
    );
  }

  /**
   * Acts as an operation filter whose check callback also fills a stacks-data builder as a side
   * effect, so one inspect call yields both the filtered operation and the stacks it edited or
   * removed.
   */
  private static class MyOperationUndoInspector extends BaseOperationFilter implements OperationUndoInspector<EntityContext> {
    private final EntityId myRootId;
    private final EntityModelBlobId myModelBlobId;
    private final Collection<NodeChildId> myUndoRootsRoles;
    private final Function<NodeId, UndoStackId> myUndoStackIdFactory;
    /**
     * Shared by every check call made through this inspector; it is filled during filtering and
     * read afterwards in inspect.
     */
    private final OperationUndoStacksDataBuilder myStacksDataBuilder = new OperationUndoStacksDataBuilder();

    MyOperationUndoInspector(final EntityId rootId, final EntityModelBlobId modelBlobId, Collection<NodeChildId> undoRootsRoles, Function<NodeId, UndoStackId> undoStackIdFactory) {
      myRootId = rootId;
      myModelBlobId = modelBlobId;
      myUndoRootsRoles = undoRootsRoles;
      myUndoStackIdFactory = undoStackIdFactory;
    }

    /**
     * Only child-list operations whose role is one of the configured undo-root roles count as
     * watched.
     */
    private boolean isWatchedChildListOperation(ChildListOperation operation) {
      return myUndoRootsRoles.contains(operation.getRole());
    }


    @Override
    public OperationUndoData<EntityContext> inspect(Operation<EntityContext> operation) {
      // Filtering must run before build, because check is what adds the edited and removed stack
      // ids to the builder.
      Operation<EntityContext> filtered = filter(operation);
      return new OperationUndoData<>(filtered, myStacksDataBuilder.build());
    }

    @Override
    protected FilterResponse check(Operation<?> op) {
      // Composites are always watched, whatever they contain.
      if (op instanceof CompositeOperation) {
        return FilterResponse.WATCH;
      }

      // Only changes to the configured root entity are watched; changes to any other root are
      // ignored.
      if (op instanceof ChangeRootEntityOperation) {
        return myRootId.equals(((RootOperation) op).getRootId()) ? FilterResponse.WATCH : FilterResponse.IGNORE;
      }

      // Within that entity, only the configured model blob role is watched.
      if (op instanceof ChangeModelBlobOperation) {
        return myModelBlobId.equals(((ChangeModelBlobOperation) op).getRole()) ? FilterResponse.WATCH : FilterResponse.IGNORE;
      }

      if (op instanceof SetModelOperation || op instanceof ChangeRootNodeOperation) {
        return FilterResponse.WATCH;
      }

      // No-op list operations are ignored even when their role is watched, so they never produce
      // undo data.
      if (op instanceof ChildListOperation) {
        return !op.isNop() && isWatchedChildListOperation((ChildListOperation) op) ? FilterResponse.WATCH : FilterResponse.IGNORE;
      }

      // Checks run in order and the first match wins, so a ChangeChildOperation always takes this
      // branch before the BaseListItemOperation test below. Its node's stack is marked edited.
      if (op instanceof ChangeChildOperation) {
        myStacksDataBuilder.addToEditedStackIds(myUndoStackIdFactory.apply(((ChangeChildOperation) op).getNodeId()));
        return FilterResponse.include(op);
      }

      // List item changes are kept in the result, and their stack effect is recorded through
      // onBaseListItemOperation.
      if (op instanceof BaseListItemOperation) {
        onBaseListItemOperation((BaseListItemOperation) op);
        return FilterResponse.include(op);
      }

      if (op instanceof AnnotatedOperation) {
        return FilterResponse.WATCH;
      }

      // Anything not matched above is dropped from the undo data.
      return FilterResponse.IGNORE;
    }

    /**
     * Adding a child marks that node's stack as edited, and removing one marks it as removed. A
     * replace does both: it removes the old node's stack and edits the new node's stack.
     */
    private void onBaseListItemOperation(BaseListItemOperation op) {
      if (op instanceof ChildOperation) {
        UndoStackId stackId = myUndoStackIdFactory.apply(((ChildOperation) op).getNodeId());
        if (op instanceof AddChildOperation) {
          myStacksDataBuilder.addToEditedStackIds(stackId);
        } else if (op instanceof RemoveChildOperation) {
          myStacksDataBuilder.addToRemovedStackIds(stackId);
        } else {
          // Any other ChildOperation kind has no stack mapping and fails loudly instead of being
          // skipped.
          throw new IllegalStateException("Unexpected operation kind: " + op.getClass().getSimpleName());
        }
      } else if (op instanceof ReplaceChildOperation) {
        myStacksDataBuilder.addToRemovedStackIds(myUndoStackIdFactory.apply(((ReplaceChildOperation) op).getOldNodeId()))
                           .addToEditedStackIds(myUndoStackIdFactory.apply(((ReplaceChildOperation) op).getNewNodeId()));
      } else {
        // BaseListItemOperation subtypes other than ChildOperation and ReplaceChildOperation are
        // rejected the same way.
        throw new IllegalStateException("Unexpected operation kind: " + op.getClass().getSimpleName());
      }
    }
  }
}
