/*
 * Inserts a new empty node, with the given concept and id, into a node's child list and resolves
 * conflicts with concurrent child operations. The transform handles three special pairs before
 * falling back to ChildOperation and BaseListItemOperation: two adds of the same node id, two adds
 * into a single-role list, and a replace that introduces this add's node. The inverse is a
 * RemoveChildOperation built from the same NodeChildOperationData, so it removes exactly the node
 * this add inserted, at the same index.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.AddChildOperationExecutor;
import jetbrains.ocelot.ot.model.node.util.NodeUtil;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.ExecutionResult;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.WithConsecutiveOperation;
import jetbrains.ocelot.ot.model.ot.indexed.IndexedAddOperation;
import jetbrains.ocelot.ot.model.ot.indexed.Priority;

public class AddChildOperation extends ChildOperation implements IndexedAddOperation<List<Node>>, WithConsecutiveOperation<List<Node>> {
    public AddChildOperation(NodeConceptId conceptId, NodeId nodeId, int index, boolean isSingleRole) {
        super(conceptId, nodeId, index, isSingleRole);
    }

    public AddChildOperation(NodeChildOperationData data) {
        super(data);
    }

    @Override
    public Operation<List<Node>> doTransform(Operation<List<Node>> otherOp, boolean server) {
        // Concurrent adds of the same non-null id must describe one insertion: index, single-role
        // flag and concept are checked, and since the node is already in place the other side
        // becomes a no-op.
        if (otherOp instanceof AddChildOperation) {
            AddChildOperation addOp = (AddChildOperation) otherOp;
            if (NodeUtil.nonNullAndEqual(getNodeId(), addOp.getNodeId())) {
                assertFullEqualityWithoutNodeIdsCheck(addOp);
                return new NopOperation<>();
            }
            // A single-role list holds at most one child, and execute rejects adding to a
            // non-empty one, so two different adds here cannot both stand.
            if (isSingleRole()) {
                assertSingleRoleFlagsEqual(addOp);
                // On the server this add wins and the other is dropped. On a client this add is
                // first undone, then the other add is applied.
                if (server) {
                    return new NopOperation<>();
                }
                return new CompositeOperation<>(invert(), otherOp);
            }
        } else if (otherOp instanceof ReplaceChildOperation) {
            ReplaceChildOperation replaceOp = (ReplaceChildOperation) otherOp;
            // The replace adds the same node this operation added. The list already looks like [X,
            // A] instead of [A], so what remains of the replace is removing A, now at index + 1.
            if (NodeUtil.nonNullAndEqual(getNodeId(), replaceOp.getNewNodeId())) {
                assertFullEqualityWithoutNodeIdsCheck(replaceOp.getAddPart());
                if (isSingleRole()) {
                    throw new IllegalStateException(MessageBundle.getAdditionAndReplacementOfSingleRoleMessage(this, replaceOp));
                }
                return replaceOp.getRemovePart().changeIndex(getIndex() + 1);
            }
        }
        return super.doTransform(otherOp, server);
    }

    @Override
    public List<Node> execute(List<Node> model) {
        // A single-role list must be empty before its one child is added.
        if (isSingleRole() && !model.isEmpty()) {
            throw new IllegalStateException("Add into not empty single-item child list");
        }
        // The node starts empty. List.add accepts any index from 0 to size, so an index equal to
        // the size appends.
        final Node node = new Node(getConceptId(), getNodeId());
        model.add(getIndex(), node);
        return model;
    }

    @Override
    public Operation<List<Node>> invert() {
        return new RemoveChildOperation(getOperationData());
    }

    @Override
    public IndexedAddOperation<List<Node>> changeIndex(int newIndex) {
        return new AddChildOperation(getConceptId(), getNodeId(), newIndex, isSingleRole());
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public int getChange() {
        // Each add grows the list by one, which lets index-based transforms shift later positions.
        return 1;
    }

    @Override
    public ExecutionResult executeWithConsecutive(List<Node> model, List<Operation<List<Node>>> ops) {
        return new AddChildOperationExecutor().tryExecute(model, ops);
    }

    @Override
    protected String getName() {
        return "addChild";
    }
}
