/*
 * Replays, for one role, a sequence of add, remove and change operations and rebuilds a shorter
 * equivalent list. The register methods must be called in the order the operations happened, and
 * collectOps is called once at the end. Output is a merged change for edits before a first remove,
 * then that remove, then any re-add and merged later edits. A remove followed by an add of equal
 * data collapses into plain changes. Sequences such as adding twice, or changing before an add,
 * throw IllegalStateException.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jetbrains.ocelot.ot.model.ot.AddChangeRemoveUtil;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

class OperationsInfo<ModelT, RoleT, DataT, InnerModelT> {
    /**
     * Set by the first add or remove. If a remove comes first, it removes an item that existed
     * before this batch.
     */
    private boolean myAddOrRemoveHappened = false;
    private final AddChangeRemoveUtil<ModelT, RoleT, DataT, InnerModelT> myUtil;
    private final OperationsMerger myMerger;

    private final List<Operation<InnerModelT>> myInnerOps = new ArrayList<Operation<InnerModelT>>();
    private boolean myAdded = false;
    /**
     * Data of the latest add, compared against later removes and against myFirstRemoveData.
     */
    private DataT myCurrentData;
    /**
     * Non-null only when the first add or remove was a remove. collectOps uses this to choose its
     * branch.
     */
    private DataT myFirstRemoveData;
    /**
     * Snapshot of the edits made to the pre-existing item before it was first removed.
     */
    private List<Operation<InnerModelT>> myBeforeRemoveOps;

    OperationsInfo(AddChangeRemoveUtil<ModelT, RoleT, DataT, InnerModelT> util, OperationsMerger merger) {
        myUtil = util;
        myMerger = merger;
    }

    void registerAdd(Operation<ModelT> op) {
        myAddOrRemoveHappened = true;
        if (myAdded) {
            throw new IllegalStateException("Unexpected add operation: object with this role was added already");
        }
        // myInnerOps is cleared on every remove, so this also rejects edits made between a remove
        // and the next add.
        assertNoChangesBeforeAdd();
        myCurrentData = myUtil.getData(op);
        myAdded = true;
    }

    void registerRemove(Operation<ModelT> op) {
        if (myAddOrRemoveHappened) {
            if (!myAdded) {
                throw new IllegalStateException("Unexpected remove operation: remove without corresponding add");
            }
            DataT curData = myUtil.getData(op);
            if (!Objects.equals(myCurrentData, curData)) {
                throw new IllegalStateException("Unequal data for add and remove operations");
            }
            // An add followed by a remove of equal data cancels out, and edits made to the added
            // item in between are discarded with it.
            myInnerOps.clear();
            myAdded = false;
        } else {
            myAddOrRemoveHappened = true;
            myFirstRemoveData = myUtil.getData(op);
            myBeforeRemoveOps = new ArrayList<Operation<InnerModelT>>(myInnerOps);
            myInnerOps.clear();
        }
    }

    void registerChange(Operation<ModelT> op) {
        myInnerOps.add(((TargetedOperation<ModelT, ?, InnerModelT>) op).getOperation());
    }

    List<Operation<ModelT>> collectOps(RoleT role) {
        if (myFirstRemoveData != null) {
            List<Operation<ModelT>> result = new ArrayList<Operation<ModelT>>();
            // Example: remove(d), add(d), change c gives one merged change of the before-remove
            // edits plus c, with no remove or add emitted.
            if (Objects.equals(myFirstRemoveData, myCurrentData)) {
                // Example: change a, remove(d) emits the merged a, then remove(d).
                if (!myAdded) {
                    if (!myInnerOps.isEmpty()) {
                        throw new IllegalStateException(
                                "Non-empty inner operations though no add happened after remove");
                    }
                    mergeAndAddToResult(myBeforeRemoveOps, result, role);
                    result.add(myUtil.createRemove(role, myFirstRemoveData));
                } else {
                    List<Operation<InnerModelT>> allOps = new ArrayList<Operation<InnerModelT>>(myBeforeRemoveOps);
                    allOps.addAll(myInnerOps);
                    mergeAndAddToResult(allOps, result, role);
                }
            } else {
                // The re-added item differs from the removed one. Old edits, the remove, the add
                // and the new edits are all kept in that order.
                mergeAndAddToResult(myBeforeRemoveOps, result, role);
                result.add(myUtil.createRemove(role, myFirstRemoveData));
                result.addAll(collectAddChangeOps(myInnerOps, role));
            }
            return result;
        } else {
            return collectAddChangeOps(myInnerOps, role);
        }
    }

    private void assertNoChangesBeforeAdd() {
        if (!myInnerOps.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Got operations changing item before adding item itself:\n");
            builder.append("Changing ops:\n");
            for (Operation<InnerModelT> existingOp : myInnerOps) {
                builder.append(existingOp.toPrettyString()).append("\n");
            }
            throw new IllegalStateException(builder.toString());
        }
    }

    private void mergeAndAddToResult(List<Operation<InnerModelT>> ops, List<Operation<ModelT>> result, RoleT role) {
        if (!ops.isEmpty()) {
            Operation<InnerModelT> mergedOp = myMerger.merge(ops);
            // Edits that merge to a no-op produce no change operation.
            if (!mergedOp.isNop()) {
                result.add(myUtil.createChange(role, mergedOp));
            }
        }
    }

    private List<Operation<ModelT>> collectAddChangeOps(List<Operation<InnerModelT>> ops, RoleT role) {
        List<Operation<ModelT>> result = new ArrayList<Operation<ModelT>>();
        if (myAdded) {
            result.add(myUtil.createAdd(role, myCurrentData));
        }
        mergeAndAddToResult(ops, result, role);
        return result;
    }
}
