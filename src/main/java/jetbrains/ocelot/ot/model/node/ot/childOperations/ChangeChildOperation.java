/*
 * Applies a node-level operation to the child at a given index of a list. The role inherited from
 * TargetedOperation is that index, and execute checks that the child found there carries the
 * stored id. When a concurrent remove or replace hits the same child, doTransform makes the result
 * first disassemble what this change built and then apply the other operation. doTransformThrough
 * moves this change past adds and removes by shifting its index, and drops it when its child is
 * removed or replaced.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.NodeAssemblyOperationBuilder;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangeChildOperationExecutor;
import jetbrains.ocelot.ot.model.node.util.NodeUtil;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.ExecutionResult;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.WithConsecutiveOperation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

public class ChangeChildOperation extends TargetedOperation<List<Node>, Integer, Node> implements WithConsecutiveOperation<List<Node>> {
    /**
     * The child's id, checked against the node at the index when executing. The two-argument
     * constructor leaves it null.
     */
    private NodeId myNodeId;

    public ChangeChildOperation(int childIndex, Operation<Node> operation) {
        this(null, childIndex, operation);
    }

    public ChangeChildOperation(NodeId nodeId, int childIndex, Operation<Node> op) {
        super(childIndex, op);
        myNodeId = nodeId;
    }

    public NodeId getNodeId() {
        return myNodeId;
    }

    @Override
    public Node getTarget(List<Node> source) {
        // The role is the child index; List.get throws IndexOutOfBoundsException when it is out of
        // range.
        return source.get(getRole());
    }

    public ChangeChildOperation changeChildIndex(int newIndex) {
        return new ChangeChildOperation(myNodeId, newIndex, getOperation());
    }

    @Override
    public Operation<List<Node>> doTransform(Operation<List<Node>> otherOp, boolean server) {
        if (otherOp instanceof RemoveChildOperation) {
            RemoveChildOperation removeOp = (RemoveChildOperation) otherOp;
            // RemoveChildOperation.execute refuses non-empty nodes, so whatever this change put
            // into the child must be taken out before the remove can run.
            if (removeOp.getIndex() == getRole()) {
                assertEqualsCurrentId(removeOp.getNodeId());
                return rollbackCurrentThenOtherOp(removeOp.getConceptId(), removeOp);
            }
        }

        if (otherOp instanceof ReplaceChildOperation) {
            ReplaceChildOperation replaceOp = (ReplaceChildOperation) otherOp;
            // A replace also removes the old child, so the same rollback is needed, using the old
            // node's concept.
            if (replaceOp.getIndex() == getRole()) {
                assertEqualsCurrentId(replaceOp.getOldNodeId());
                return rollbackCurrentThenOtherOp(replaceOp.getOldConceptId(), replaceOp);
            }
        }

        return super.doTransform(otherOp, server);
    }

    /**
     * Rebuilds the child's contents by applying this change to a fresh empty node. It then inverts
     * the operation that NodeAssemblyOperationBuilder builds for that node, which takes those
     * contents apart again.
     */
    private Operation<List<Node>> rollbackCurrentThenOtherOp(NodeConceptId conceptId, Operation<List<Node>> otherOp) {
        Node temp = new Node(conceptId, myNodeId);
        temp = getOperation().execute(temp);
        Operation<Node> disassemble = new NodeAssemblyOperationBuilder(temp).build().invert();
        // The order matters: the disassembly runs at the same index first, so that the remove or
        // replace finds an empty node.
        return new CompositeOperation<>(new ChangeChildOperation(myNodeId, getRole(), disassemble), otherOp);
    }

    @Override
    public Operation<List<Node>> doTransformThrough(Operation<List<Node>> otherOp, boolean server) {
        if (otherOp instanceof RemoveChildOperation) {
            RemoveChildOperation removeOp = (RemoveChildOperation) otherOp;
            if (removeOp.getIndex() == getRole()) {
                assertEqualsCurrentId(removeOp.getNodeId());
                // The child is gone, so the change has nothing left to act on.
                return new NopOperation<>();
            }
            // An earlier removal shifts the child down: a change at 3 past a remove at 1 becomes a
            // change at 2.
            if (removeOp.getIndex() < getRole()) {
                return new ChangeChildOperation(myNodeId, getRole() - 1, getOperation());
            }
        }
        if (otherOp instanceof AddChildOperation) {
            AddChildOperation addOp = (AddChildOperation) otherOp;
            // An add at or before the child pushes it right: a change at 2 past an add at 2
            // becomes a change at 3. An add after the child leaves it where it is.
            if (addOp.getIndex() <= getRole()) {
                return new ChangeChildOperation(myNodeId, getRole() + 1, getOperation());
            }
        }
        if (otherOp instanceof ReplaceChildOperation) {
            ReplaceChildOperation repOp = (ReplaceChildOperation) otherOp;
            if (repOp.getIndex() == getRole()) {
                assertEqualsCurrentId(repOp.getOldNodeId());
                return new NopOperation<>();
            }
        }
        return super.doTransformThrough(otherOp, server);
    }

    private void assertEqualsCurrentId(NodeId otherId) {
        if (!NodeUtil.equal(myNodeId, otherId)) {
            throw new IllegalStateException("Unequal ids: " + myNodeId + ", " + otherId);
        }
    }

    @Override
    public TargetedOperation<List<Node>, Integer, Node> createOperation(Operation<Node> op) {
        return new ChangeChildOperation(myNodeId, getRole(), op);
    }


    @Override
    public List<Node> execute(List<Node> list, boolean customExecute) {
        Node node = getTarget(list);
        // The id check stops the change from landing on a different node that has come to sit at
        // the same index.
        if (!NodeUtil.equalId(node, myNodeId)) {
            throw new IllegalStateException(MessageBundle.getUnequalIdsMessage(myNodeId, NodeUtil.getId(node)));
        }
        executeOnTarget(node, customExecute);
        return list;
    }

    @Override
    protected String getName() {
        return "changeChild";
    }

    @Override
    public ExecutionResult executeWithConsecutive(List<Node> model, List<Operation<List<Node>>> ops) {
        return new ChangeChildOperationExecutor().tryExecute(model, ops);
    }

    @Override
    public String toString() {
        return super.toString() + "; id = " + myNodeId;
    }

    @Override
    public String toPrettyString(String indent) {
        return indent + getName() + "[id = " + myNodeId + ";r = " + getRole() + ";o =\n"
                + getOperation().toPrettyString(indent + "  ") + indent + "]\n";
    }
}
