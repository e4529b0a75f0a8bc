/*
 * Replaces the child at one index of a child list with a new node, and keeps old and new
 * NodeChildOperationData that must agree on index and single-role flag. execute checks that the
 * current child has the expected concept and id and is empty, then writes the new node into the
 * same list. invert swaps the two records. doTransform resolves two conflicts itself: another
 * replacement, or an addition, that creates the same new node id. It hands every other case to
 * BaseListItemOperation, and getRemovePart/getAddPart recast the halves so their assertion helpers
 * can compare operations.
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
import jetbrains.ocelot.ot.model.ot.indexed.IndexedReplaceOperation;

/*
  Operation that removes empty child node with 'oldNodeId' and 'oldConceptId' and adds new empty node with 'newNodeId' and 'newConceptId'
  in its place.
 */
public class ReplaceChildOperation extends BaseListItemOperation implements IndexedReplaceOperation<List<Node>> {
  /**
   * What execute expects to find at the index: concept, id, index and single-role flag.
   */
  private final NodeChildOperationData myOldData;
  /**
   * What execute writes at the same index; its index and flag always equal myOldData's.
   */
  private final NodeChildOperationData myNewData;

  public ReplaceChildOperation(NodeConceptId oldConceptId, NodeId oldNodeId, NodeConceptId newConceptId, NodeId newNodeId, int index, boolean isSingleRole) {
    this(new NodeChildOperationData(isSingleRole, index, oldConceptId, oldNodeId),
         new NodeChildOperationData(isSingleRole, index, newConceptId, newNodeId));
  }

  public ReplaceChildOperation(NodeChildOperationData oldData, NodeChildOperationData newData) {
    // The base class receives the index and flag only after both checks pass, so a mismatched pair
    // throws IllegalStateException before any field is set.
    super(ensureSameIndex(oldData, newData), ensureSameSingleRole(oldData, newData));
    myOldData = oldData;
    myNewData = newData;
  }

  /**
   * Returns the shared index, or throws if the two records disagree, for example when old index is
   * 2 and new index is 3.
   */
  private static int ensureSameIndex(NodeChildOperationData oldData, NodeChildOperationData newData) {
    if (oldData.getIndex() != newData.getIndex()) {
      throw new IllegalStateException();
    }
    return oldData.getIndex();
  }

  private static boolean ensureSameSingleRole(NodeChildOperationData oldData, NodeChildOperationData newData) {
    if (oldData.isSingle() != newData.isSingle()) {
      throw new IllegalStateException();
    }
    return oldData.isSingle();
  }


  /**
   * Transforms this replacement against a concurrent operation and returns NopOperation when the
   * other one already produces the same new node.
   */
  @Override
  public Operation<List<Node>> doTransform(Operation<List<Node>> otherOp, boolean server) {
    if (otherOp instanceof ReplaceChildOperation) {
      ReplaceChildOperation otherRep = (ReplaceChildOperation) otherOp;
      // two replacements at the same index with the same new node id are merged: this one becomes a NopOp
      if (getIndex() == otherRep.getIndex() && NodeUtil.nonNullAndEqual(getNewNodeId(), otherRep.getNewNodeId())) {
        // Before merging, both replacements must have removed the same old node, ignoring indices,
        // and must create the same concept.
        getRemovePart().assertFullEqualityWithoutIndicesCheck(otherRep.getRemovePart());
        getAddPart().assertConceptIdsEqual(otherRep.getAddPart());
        return new NopOperation<List<Node>>();
      }
    } else if (otherOp instanceof AddChildOperation) {
      AddChildOperation addOp = (AddChildOperation) otherOp;
      // A concurrent addition of a node with this replacement's new id is checked to carry the
      // same concept, index and role data, ignoring node ids.
      if (NodeUtil.nonNullAndEqual(getNewNodeId(), addOp.getNodeId())) {
        getAddPart().assertFullEqualityWithoutNodeIdsCheck(addOp);
        // A single-role list holds exactly one child, so adding and replacing in it at once is
        // reported as an exception instead of being merged.
        if (isSingleRole()) {
          throw new IllegalStateException(MessageBundle.getAdditionAndReplacementOfSingleRoleMessage(addOp, this));
        } else {
          // the addition of the same new node supersedes this replacement
          return new NopOperation<List<Node>>();
        }
      }
    }
    // Every other combination, including replacements at different indices or with different new
    // ids, gets the base class's index-shifting transform.
    return super.doTransform(otherOp, server);
  }

  @Override
  public int getLength() {
    // One list item is touched.
    return 1;
  }

  @Override
  public int getChange() {
    // The list size stays the same, so other operations' indices need no shift from this one.
    return 0;
  }

  @Override
  public IndexedReplaceOperation<List<Node>> changeIndex(int newIndex) {
    // Both rebuilt records take newIndex, so the same-index invariant still holds.
    return new ReplaceChildOperation(myOldData.getConceptId(), myOldData.getNodeId(), myNewData.getConceptId(), myNewData.getNodeId(), newIndex, isSingleRole());
  }

  /**
   * Composes two replacements of the same old node into one that goes from the other's new node to
   * this one's new node. For example, if the argument replaces A with C and this replaces A with
   * B, the result replaces C with B. Any other operation type throws IllegalArgumentException.
   */
  @Override
  public IndexedReplaceOperation<List<Node>> integrate(IndexedReplaceOperation<List<Node>> replaceOldItem) {
    if (replaceOldItem instanceof ReplaceChildOperation) {
      ReplaceChildOperation otherRep = (ReplaceChildOperation) replaceOldItem;
      getRemovePart().assertFullEquality(otherRep.getRemovePart());
      return new ReplaceChildOperation(otherRep.getNewOperationData(), getNewOperationData());
    } else {
      throw new IllegalArgumentException(replaceOldItem.toString());
    }
  }

  RemoveChildOperation getRemovePart() {
    // A fresh operation is built on each call from the stored record.
    return new RemoveChildOperation(getOldOperationData());
  }

  AddChildOperation getAddPart() {
    return new AddChildOperation(getNewOperationData());
  }

  @Override
  public List<Node> execute(List<Node> model) {
    // A single-role list must hold exactly one element; a size of 0 or 2 throws before the index
    // is checked.
    if (isSingleRole() && model.size() != 1) {
      throw new IllegalStateException("'Single role' list size=" + model.size());
    }
    // With size 3, index 3 or more throws here.
    if (model.size() <= getIndex()) {
      throw new IllegalStateException("Child list does not contain element " + getIndex());
    }
    Node oldNode = model.get(getIndex());

    NodeConceptId oldConceptId = myOldData.getConceptId();
    if (!oldConceptId.equals(oldNode.getConceptId())) {
      throw new IllegalStateException(MessageBundle.getUnequalConceptsMessage(oldConceptId, oldNode.getConceptId()));
    }

    NodeId oldNodeId = myOldData.getNodeId();
    if (!NodeUtil.equalId(oldNode, oldNodeId)) {
      throw new IllegalStateException(MessageBundle.getUnequalIdsMessage(oldNodeId, oldNode.getId()));
    }

    if (!oldNode.isEmpty()) {
      throw new IllegalStateException(MessageBundle.getReplaceNotEmptyItemMessage(oldNodeId));
    }

    // Only the element at the index changes, so the list size is unchanged, which matches
    // getChange returning 0.
    model.set(getIndex(), new Node(myNewData.getConceptId(), myNewData.getNodeId()));
    return model;
  }

  @Override
  public Operation<List<Node>> invert() {
    // Old and new swap; they share index and flag, so the constructor's checks always pass.
    return new ReplaceChildOperation(getNewOperationData(), getOldOperationData());
  }

  @Override
  public String toString() {
    return "replaceChild[oldN = " + myOldData.getNodeId() + ";newN = " + myNewData.getNodeId() + ";i = " + getIndex() + "]";
  }

  public NodeConceptId getOldConceptId() {
    return myOldData.getConceptId();
  }

  public NodeId getOldNodeId() {
    return myOldData.getNodeId();
  }

  public NodeConceptId getNewConceptId() {
    return myNewData.getConceptId();
  }

  public NodeId getNewNodeId() {
    return myNewData.getNodeId();
  }

  public NodeChildOperationData getOldOperationData() {
    return myOldData;
  }

  public NodeChildOperationData getNewOperationData() {
    return myNewData;
  }
}
