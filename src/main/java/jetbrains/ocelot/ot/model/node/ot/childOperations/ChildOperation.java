/*
 * Shared base for child add and remove operations; each holds its index, single-role flag, concept
 * and node id in one NodeChildOperationData. The constructor rejects data whose concept and id
 * NodeUtil.areConsistent does not accept. The transform rejects any pair of child operations with
 * equal non-null ids that no subclass has handled. The assert helpers let subclasses demand that a
 * concurrent operation matches on chosen fields before collapsing the pair.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.util.NodeUtil;
import jetbrains.ocelot.ot.model.ot.Operation;

public abstract class ChildOperation extends BaseListItemOperation {
    private final NodeChildOperationData myData;

    protected ChildOperation(NodeConceptId conceptId, NodeId nodeId, int index, boolean isSingleRole) {
        this(new NodeChildOperationData(isSingleRole, index, conceptId, nodeId));
    }

    ChildOperation(NodeChildOperationData data) {
        super(data.getIndex(), data.isSingle());
        // Checking here means any ChildOperation that exists has already passed the concept/id
        // consistency test.
        if (!NodeUtil.areConsistent(data.getConceptId(), data.getNodeId())) {
            throw new IllegalArgumentException("concept id " + data.getConceptId() + " doesn't permit " + data.getNodeId() + " node id");
        }
        myData = data;
    }

    public NodeId getNodeId() {
        return myData.getNodeId();
    }

    public NodeConceptId getConceptId() {
        return myData.getConceptId();
    }

    public NodeChildOperationData getOperationData() {
        return myData;
    }

    @Override
    public int getLength() {
        // A child operation always covers exactly one list item.
        return 1;
    }

    @Override
    public Operation<List<Node>> doTransform(Operation<List<Node>> otherOp, boolean server) {
        if (otherOp instanceof ChildOperation) {
            // Subclasses handle the valid same-id pairs before calling super. Reaching this point
            // with equal ids means the two operations conflict.
            if (NodeUtil.nonNullAndEqual(getNodeId(), ((ChildOperation) otherOp).getNodeId())) {
                throw new IllegalStateException(MessageBundle.getEqualIdsMessage(getNodeId()));
            }
        }
        return super.doTransform(otherOp, server);
    }

    protected abstract String getName();

    @Override
    public String toString() {
        return getName() + "[n = " + getNodeId() + ";i = " + getIndex() + "]";
    }

    protected final void assertConceptIdsEqual(ChildOperation op) {
        if (!getConceptId().equals(op.getConceptId())) {
            throw new IllegalStateException(MessageBundle.getUnequalConceptsMessage(getConceptId(), op.getConceptId()));
        }
    }

    protected final void assertNodeIdsEqual(ChildOperation op) {
        // A null current id skips the check. A non-null id must equal the other's id.
        if (getNodeId() != null && !getNodeId().equals(op.getNodeId())) {
            throw new IllegalStateException("Unequal nodeIds: current nodeId=" + getNodeId() + ", other nodeId=" + op.getNodeId());
        }
    }

    protected final void assertFullEqualityWithoutNodeIdsCheck(ChildOperation op) {
        assertIndicesEqual(op);
        assertSingleRoleFlagsEqual(op);
        assertConceptIdsEqual(op);
    }

    protected final void assertFullEqualityWithoutIndicesCheck(ChildOperation op) {
        assertNodeIdsEqual(op);
        assertSingleRoleFlagsEqual(op);
        assertConceptIdsEqual(op);
    }

    protected final void assertFullEquality(ChildOperation op) {
        assertNodeIdsEqual(op);
        assertIndicesEqual(op);
        assertSingleRoleFlagsEqual(op);
        assertConceptIdsEqual(op);
    }
}
