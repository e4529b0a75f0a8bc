/*
 * Base for operations that act on one position of a child list; it stores that index and whether
 * the list is a single-role one. A transform against another operation of this kind checks that
 * both flags match, then hands both to IndexedOperationTransformer. Subclasses run their special
 * cases first and then call this method. The assert helpers throw IllegalStateException when two
 * operations disagree.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.indexed.IndexedOperation;
import jetbrains.ocelot.ot.model.ot.indexed.IndexedOperationTransformer;

public abstract class BaseListItemOperation extends BaseOperation<List<Node>> implements IndexedOperation<List<Node>> {
    private final int myIndex;
    private final boolean myIsSingleRole;

    protected BaseListItemOperation(int index, boolean isSingleRole) {
        myIndex = index;
        myIsSingleRole = isSingleRole;
    }

    @Override
    public Operation<List<Node>> doTransform(Operation<List<Node>> otherOp, boolean server) {
        if (otherOp instanceof BaseListItemOperation) {
            // Both operations target the same list, so they must agree on whether it is
            // single-role. A mismatch means the pair cannot be transformed.
            if (isSingleRole() != ((BaseListItemOperation)otherOp).isSingleRole()) {
                throw new IllegalStateException("Mismatching 'single role' flag");
            }
            // The cast holds because every BaseListItemOperation implements IndexedOperation.
            return new IndexedOperationTransformer<List<Node>>().transform(this, (IndexedOperation<List<Node>>) otherOp, server);
        }

        return super.doTransform(otherOp, server);
    }

    // IndexedOperation
    @Override
    public int getIndex() {
        return myIndex;
    }

    public boolean isSingleRole() {
        return myIsSingleRole;
    }

    protected final void assertIndicesEqual(BaseListItemOperation op) {
        if (getIndex() != op.getIndex()) {
            throw new IllegalStateException("Unequal indices: current index=" + getIndex() + ", other index=" + op.getIndex());
        }
    }

    protected final void assertSingleRoleFlagsEqual(BaseListItemOperation op) {
        if (isSingleRole() != op.isSingleRole()) {
            throw new IllegalStateException("Mismatching 'single role' flags");
        }
    }
}
