/*
 * Removes an empty child node from a list after checking that the node at the index matches the
 * expected concept and id. Transforming against a concurrent remove of the same index collapses to
 * a no-op, while the same id at different indices is an error. The inverse is an AddChildOperation
 * built from the same data. Integrating a replace of the removed item turns this into a removal of
 * the replacing node.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.util.NodeUtil;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.indexed.IndexedAddOperation;
import jetbrains.ocelot.ot.model.ot.indexed.IndexedRemoveOperation;
import jetbrains.ocelot.ot.model.ot.indexed.IndexedReplaceOperation;

public class RemoveChildOperation extends ChildOperation implements IndexedRemoveOperation<List<Node>> {
    public RemoveChildOperation(NodeConceptId conceptId, NodeId nodeId, int removeIndex, boolean isSingleRole) {
        super(conceptId, nodeId, removeIndex, isSingleRole);
    }

    public RemoveChildOperation(NodeChildOperationData data) {
        super(data);
    }

    @Override
    public Operation<List<Node>> doTransform(Operation<List<Node>> otherOp, boolean server) {
        if (otherOp instanceof RemoveChildOperation) {
            RemoveChildOperation removeOp = (RemoveChildOperation) otherOp;
            // Two removes at one index must remove the same child, so id, flag and concept are
            // checked and the other remove becomes a no-op.
            if (getIndex() == removeOp.getIndex()) {
                assertFullEqualityWithoutIndicesCheck(removeOp);
                return new NopOperation<>();
            } else if (NodeUtil.nonNullAndEqual(getNodeId(), removeOp.getNodeId())) {
                throw new IllegalStateException(MessageBundle.getUnequalIndexMessage(getIndex(), removeOp.getIndex()));
            }
        }
        return super.doTransform(otherOp, server);
    }

    @Override
    public Operation<List<Node>> invert() {
        return new AddChildOperation(getOperationData());
    }

    @Override
    public List<Node> execute(List<Node> model) {
        // A single-role list must hold exactly its one child when that child is removed.
        if (isSingleRole() && model.size() != 1) {
            throw new IllegalStateException("'Single role' list size=" + model.size());
        }
        Node node = model.get(getIndex());
        if (!getConceptId().equals(node.getConceptId())) {
            throw new IllegalStateException(MessageBundle.getUnequalConceptsMessage(getConceptId(), node.getConceptId()));
        }
        if (!NodeUtil.equalId(node, getNodeId())) {
            throw new IllegalStateException(MessageBundle.getUnequalIdsMessage(getNodeId(), node.getId()));
        }
        // Only empty nodes may be removed; their contents must be taken apart first, as
        // ChangeChildOperation does before a remove.
        if (!node.isEmpty()) {
            throw new IllegalStateException(MessageBundle.getRemoveNotEmptyItemMessage(getNodeId()));
        }
        model.remove(getIndex());
        return model;
    }

    @Override
    public IndexedRemoveOperation<List<Node>> changeIndex(int newIndex) {
        return new RemoveChildOperation(getConceptId(), getNodeId(), newIndex, isSingleRole());
    }

    @Override
    public IndexedRemoveOperation<List<Node>> integrate(IndexedAddOperation<List<Node>> op) {
        throw new IllegalStateException();
    }

    @Override
    public IndexedRemoveOperation<List<Node>> integrate(IndexedReplaceOperation<List<Node>> replaceRemovedItem) {
        // When a concurrent replace swapped the item this op removes, the replace's remove part
        // must match this op exactly. The result then removes the new node instead: removing A at
        // 2 after a replace of A with B at 2 becomes removing B at 2.
        if (replaceRemovedItem instanceof ReplaceChildOperation) {
            ReplaceChildOperation replaceOp = (ReplaceChildOperation) replaceRemovedItem;
            assertFullEquality(replaceOp.getRemovePart());
            return new RemoveChildOperation(replaceOp.getNewConceptId(), replaceOp.getNewNodeId(), getIndex(), isSingleRole());
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int getChange() {
        // Each remove shrinks the list by one.
        return -1;
    }

    @Override
    protected String getName() {
        return "removeChild";
    }
}
