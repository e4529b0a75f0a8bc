/*
 * Accumulates add, remove, change and replace operations on a child list (List<Node>) and re-emits
 * them through per-node OperationsInfo objects. A replace is split into a remove followed by an
 * add. OperationsCollector tracks each node's info by its current child index and shifts those
 * indices as nodes are added and removed, so a later operation at an index reaches the info of the
 * node that now sits there. Infos of removed nodes are kept per index, in the order they were
 * removed. collectOps walks the indices in ascending order and sets the collector's current index,
 * which the util uses to position every operation it emits.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.NodeChildOperationData;
import jetbrains.ocelot.ot.model.node.ot.childOperations.RemoveChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ReplaceChildOperation;
import jetbrains.ocelot.ot.model.ot.AddChangeRemoveUtil;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

public class AddChangeRemoveReplaceNodeAccumulator extends MergerBasedAccumulator<Operation<List<Node>>> {
    /**
     * Holds all accumulation state; this::merge is passed down to every per-node info.
     */
    private final OperationsCollector myOperationsCollector;

    public AddChangeRemoveReplaceNodeAccumulator(OperationsMerger merger) {
        super(merger);
        myOperationsCollector = new OperationsCollector(this::merge);
    }

    @Override
    public boolean isValid(Operation<?> op) {
        return op instanceof ChildOperation || op instanceof ChangeChildOperation || op instanceof ReplaceChildOperation;
    }

    @Override
    public void addOp(Operation<List<Node>> op) {
        if (op instanceof ReplaceChildOperation) {
            ReplaceChildOperation replaceOp = (ReplaceChildOperation) op;
            // Remove comes first, so the old node's info is already in the removed list at that
            // index when the add runs. If the new data has the same node id, getForAdd then
            // restores that info instead of creating a new one.
            addOp(new RemoveChildOperation(replaceOp.getOldOperationData()));
            addOp(new AddChildOperation(replaceOp.getNewOperationData()));
        } else if (op instanceof AddChildOperation) {
            myOperationsCollector.registerAdd(op);
        } else if (op instanceof RemoveChildOperation) {
            myOperationsCollector.registerRemove(op);
        } else if (op instanceof ChangeChildOperation) {
            myOperationsCollector.registerChange(op);
        }
    }

    @Override
    public List<Operation<List<Node>>> collectOps() {
        return myOperationsCollector.collectOps();
    }

    private static class NodeAddChangeRemoveUtil implements AddChangeRemoveUtil<List<Node>, NodeId, NodeOperationData, Node> {
        /**
         * Maps a role to the index at which an operation is emitted. Here it ignores the node id
         * and returns the collector's current collect index.
         */
        private final Function<NodeId, Integer> myIndexProvider;

        NodeAddChangeRemoveUtil(Function<NodeId, Integer> indexProvider) {
            myIndexProvider = indexProvider;
        }

        @Override
        public boolean isAdd(Operation<?> op) {
            return op instanceof AddChildOperation;
        }

        @Override
        public boolean isRemove(Operation<?> op) {
            return op instanceof RemoveChildOperation;
        }

        @Override
        public boolean isChange(Operation<?> op) {
            return op instanceof ChangeChildOperation;
        }

        @Override
        public NodeId getRole(Operation<List<Node>> op) {
            if (op instanceof ChildOperation) {
                return ((ChildOperation) op).getNodeId();
            }
            if (op instanceof ChangeChildOperation) {
                return ((ChangeChildOperation) op).getNodeId();
            }

            // Replace operations are split in addOp, so this branch is reached only if one is
            // passed in directly; for them the old node id is the role.
            if (op instanceof ReplaceChildOperation) {
                return ((ReplaceChildOperation) op).getOldNodeId();
            }
            throw new IllegalStateException("Unexpected operation: " + op.getClass());
        }

        @Override
        public NodeOperationData getData(Operation<List<Node>> op) {
            // Requires a ChildOperation; any other operation type throws ClassCastException at the
            // cast.
            return new NodeOperationData(((ChildOperation) op).getOperationData());
        }

        @Override
        public Operation<List<Node>> createAdd(NodeId role, NodeOperationData data) {
            // The index comes from the provider and not from any original operation, so the
            // rebuilt operation lands at the position where collectOps found the info.
            int index = myIndexProvider.apply(role);
            return new AddChildOperation(data.getConceptId(), data.getNodeId(), index, data.isSingle());
        }

        @Override
        public Operation<List<Node>> createRemove(NodeId role, NodeOperationData data) {
            int index = myIndexProvider.apply(role);
            return new RemoveChildOperation(data.getConceptId(), data.getNodeId(), index, data.isSingle());
        }

        @Override
        public Operation<List<Node>> createChange(NodeId role, Operation<Node> innerOp) {
            int index = myIndexProvider.apply(role);
            return new ChangeChildOperation(role, index, innerOp);
        }
    }

    /**
     * Tracks node operation infos by child index; infos of removed nodes are kept per index in a separate map
     * and indices are shifted as children are added and removed.
     */
    private static class OperationsCollector {
        /**
         * Infos of nodes currently present in the list, keyed by their current child index.
         */
        private final Map<Integer, NodeOperationsInfo> myInfos;
        /**
         * Infos of nodes removed at each index.
         */
        private final Map<Integer, List<NodeOperationsInfo>> myRemovedInfos;
        private final OperationsMerger myMerger;
        private final AddChangeRemoveUtil<List<Node>, NodeId, NodeOperationData, Node> myUtil;
        /**
         * Index being emitted during collectOps; the util reads it through the lambda passed to it
         * in the constructor.
         */
        private int myCollectedIndex;

        private OperationsCollector(OperationsMerger merger) {
            myInfos = new HashMap<>();
            myRemovedInfos = new HashMap<>();
            myMerger = merger;
            // An info's ops go at the index it is collected at: one node id may have a removed and a live info.
            myUtil = new NodeAddChangeRemoveUtil(nodeId -> myCollectedIndex);
        }

        void registerAdd(Operation<List<Node>> op) {
            AddChildOperation addOp = (AddChildOperation) op;
            int index = addOp.getIndex();
            NodeId nodeId = addOp.getNodeId();
            OperationsInfo<List<Node>, NodeId, NodeOperationData, Node> info = getForAdd(index, nodeId);
            info.registerAdd(op);
        }

        void registerRemove(Operation<List<Node>> op) {
            RemoveChildOperation removeOp = (RemoveChildOperation) op;
            int index = removeOp.getIndex();
            NodeId nodeId = removeOp.getNodeId();
            NodeOperationsInfo info = getForRemove(index, nodeId);
            info.registerRemove(op);
        }

        void registerChange(Operation<List<Node>> op) {
            ChangeChildOperation changeOp = (ChangeChildOperation) op;
            NodeId nodeId = changeOp.getNodeId();
            // A change operation's role is its child index, so the info is looked up by position,
            // and one is created if nothing is tracked there yet.
            int index = changeOp.getRole();
            getForChange(index, nodeId).registerChange(op);
        }

        /**
         * If a node with this id was removed at this index, its info is restored. Infos removed
         * before it stay at the index, and those removed after it move to index + 1. Example:
         * removed[3] = [A, B, C] and B is added at 3. Live entries at 3 or above and removed
         * entries above 3 move up by one, then removed[3] = [A], removed[4] = [C] and live[3] = B.
         */
        private NodeOperationsInfo getForAdd(int index, NodeId nodeId) {
            if (myRemovedInfos.containsKey(index)) {
                List<NodeOperationsInfo> removedNodeInfoOperations = myRemovedInfos.get(index);
                int restoredIndex = -1;
                for (int i = 0; i < removedNodeInfoOperations.size(); i++) {
                    NodeOperationsInfo info = removedNodeInfoOperations.get(i);
                    if (info.hasId(nodeId)) {
                        restoredIndex = i;
                        break;
                    }
                }
                if (restoredIndex != -1) {
                    NodeOperationsInfo result = removedNodeInfoOperations.get(restoredIndex);
                    List<NodeOperationsInfo> movedInfos = removedNodeInfoOperations.subList(restoredIndex + 1, removedNodeInfoOperations.size());
                    // The removed lists shift without the one at the current index, which is split
                    // by hand below; the live infos shift with it, since the restored node takes
                    // that index.
                    shiftRemoved(index, 1, false);
                    shiftExisting(index, 1, true);
                    // insert element back
                    int nextIndex = index + 1;
                    myRemovedInfos.put(nextIndex, movedInfos);
                    myRemovedInfos.put(index, myRemovedInfos.get(index).subList(0, restoredIndex));
                    myInfos.put(index, result);
                    return result;
                }
            }

            // A fresh add moves every live and removed entry at or after the index up by one.
            // Example: remove X at 2, then add Y at 2 gives removed[3] = [X] and live[2] = Y, and
            // collection then emits add Y at 2 before remove X at 3.
            NodeOperationsInfo info = new NodeOperationsInfo(nodeId, myUtil, myMerger);
            shiftExisting(index, 1, true);
            shiftRemoved(index, 1, true);
            myInfos.put(index, info);
            return info;
        }

        /**
         * Takes the live info at the index, or a new one for a node never seen before, and appends
         * it to the removed list at the index. Everything after the index then moves down by one.
         * Both maps lose their entry at the index before the shift, so the entries moving down
         * onto it overwrite nothing.
         */
        private NodeOperationsInfo getForRemove(int index, NodeId nodeId) {
            NodeOperationsInfo info;
            if (myInfos.containsKey(index)) {
                info = myInfos.remove(index);
            } else {
                info = new NodeOperationsInfo(nodeId, myUtil, myMerger);
            }

            List<NodeOperationsInfo> removedAtCurrentIndex;
            if (myRemovedInfos.containsKey(index)) {
                // Copied so that the append below works on a list of its own rather than on a
                // subList view stored by getForAdd.
                removedAtCurrentIndex = new ArrayList<>(myRemovedInfos.remove(index));
            } else {
                removedAtCurrentIndex = new ArrayList<>();
            }

            removedAtCurrentIndex.add(info);

            shiftExisting(index, -1, false);
            shiftRemoved(index, -1, false);

            // After the shift, the list that was at index + 1 now sits here, and it is appended
            // after the current removals. Example: removing A at 2 with removed[3] = [B] yields
            // removed[2] = [A, B], and both are removed at 2 in that order.
            if (myRemovedInfos.containsKey(index)) {
                List<NodeOperationsInfo> newCollection = Streams
                        .concat(removedAtCurrentIndex.stream(), myRemovedInfos.get(index).stream())
                        .collect(Collectors.toList());
                myRemovedInfos.put(index, newCollection);
            } else {
                myRemovedInfos.put(index, removedAtCurrentIndex);
            }

            return info;
        }

        private void shiftExisting(int startingIndex, int shift, boolean shiftCurrentIndex) {
            shiftMap(startingIndex, shift, shiftCurrentIndex, myInfos);
        }

        private void shiftRemoved(int startingIndex, int shift, boolean shiftCurrentIndex) {
            shiftMap(startingIndex, shift, shiftCurrentIndex, myRemovedInfos);
        }

        /**
         * Moves entries whose key is above startingIndex, or equal to it when shiftCurrentIndex is
         * set, by shift. Positive shifts iterate keys in descending order and stop at the first
         * key that stays, because every key after it is smaller. Negative shifts iterate in
         * ascending order and cannot stop early.
         */
        private <T> void shiftMap(int startingIndex, int shift, boolean shiftCurrentIndex, Map<Integer, T> indexedMap) {
            List<Integer> infoIndices = new ArrayList<>(indexedMap.keySet());
            // move entries in the shift direction first so that no entry overwrites one not yet moved
            infoIndices.sort(shift > 0 ? Comparator.reverseOrder() : Comparator.naturalOrder());
            for (int infoIndex : infoIndices) {
                if (infoIndex > startingIndex || infoIndex == startingIndex && shiftCurrentIndex) {
                    indexedMap.put(infoIndex + shift, indexedMap.remove(infoIndex));
                } else if (shift > 0) break;
            }
        }

        private NodeOperationsInfo getForChange(int index, NodeId nodeId) {
            // A change at an index with no tracked info starts a new info bound to the change's
            // node id.
            return myInfos.computeIfAbsent(index, key -> new NodeOperationsInfo(nodeId, myUtil, myMerger));
        }

        List<Operation<List<Node>>> collectOps() {
            List<Operation<List<Node>>> result = new ArrayList<>();
            // Union of live and removed indices, visited in ascending order so that each emitted
            // index refers to the list as already rebuilt.
            Set<Integer> combinedSet = Streams
                    .concat(myInfos.keySet().stream(), myRemovedInfos.keySet().stream())
                    .collect(Collectors.toSet());
            List<Integer> indices = combinedSet
                    .stream()
                    .sorted()
                    .collect(Collectors.toList());

            for (int index : indices) {
                // Must be set before any info at this index is collected, because the util's
                // create methods read it.
                myCollectedIndex = index;
                if (myRemovedInfos.containsKey(index)) {
                    // Removals at an index are emitted before the live node's operations at that
                    // same index.
                    for (NodeOperationsInfo info : myRemovedInfos.get(index)) {
                        result.addAll(info.collectOps());
                    }
                }
                if (myInfos.containsKey(index)) {
                    NodeOperationsInfo nodeOperationsInfo = myInfos.get(index);
                    result.addAll(nodeOperationsInfo.collectOps());
                }
            }

            return result;
        }
    }

    /**
     * Value identity of a child (concept id, node id and single flag) used as the data type for
     * the shared add/change/remove logic. Equality and hashing use all three fields.
     */
    private static class NodeOperationData {
        private final NodeConceptId myConceptId;
        private final NodeId myNodeId;
        private final boolean mySingle;

        private NodeOperationData(NodeChildOperationData data) {
            myConceptId = data.getConceptId();
            myNodeId = data.getNodeId();
            mySingle = data.isSingle();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            NodeOperationData that = (NodeOperationData) o;
            return mySingle == that.mySingle && myConceptId.equals(that.myConceptId) && myNodeId.equals(that.myNodeId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(myConceptId, myNodeId, mySingle);
        }

        private NodeConceptId getConceptId() {
            return myConceptId;
        }

        private NodeId getNodeId() {
            return myNodeId;
        }

        private boolean isSingle() {
            return mySingle;
        }
    }

    /**
     * Info bound to one node id, so its operations are collected with that id as the role, and
     * getForAdd can find a removed node by its id.
     */
    private static class NodeOperationsInfo extends OperationsInfo<List<Node>, NodeId, NodeOperationData, Node> {
        private final NodeId myNodeId;

        NodeOperationsInfo(
                NodeId nodeId,
                AddChangeRemoveUtil<List<Node>, NodeId, NodeOperationData, Node> util,
                OperationsMerger merger) {
            super(util, merger);
            myNodeId = nodeId;
        }

        List<Operation<List<Node>>> collectOps() {
            return collectOps(myNodeId);
        }

        private boolean hasId(NodeId nodeId) {
            return myNodeId.equals(nodeId);
        }
    }
}
