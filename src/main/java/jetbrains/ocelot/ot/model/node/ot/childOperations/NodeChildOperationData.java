/*
 * Immutable holder of a child operation's single-role flag, index, concept and node id, with
 * value-based equals and hashCode. An add and its inverse remove receive the same instance, so
 * they refer to the same node and position.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;

public class NodeChildOperationData {
    private final boolean isSingle;
    private final int index;
    private final NodeConceptId conceptId;
    private final NodeId nodeId;

    public NodeChildOperationData(boolean isSingle, int index, NodeConceptId conceptId, NodeId nodeId) {
        this.isSingle = isSingle;
        this.index = index;
        this.conceptId = conceptId;
        this.nodeId = nodeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeChildOperationData that = (NodeChildOperationData) o;

        if (isSingle != that.isSingle) return false;
        if (index != that.index) return false;
        // conceptId is dereferenced directly, so equals and hashCode expect it to be non-null.
        // nodeId may be null, and two null ids compare equal and hash to 0.
        if (!conceptId.equals(that.conceptId)) return false;
        return nodeId != null ? nodeId.equals(that.nodeId) : that.nodeId == null;
    }

    @Override
    public int hashCode() {
        int result = (isSingle ? 1 : 0);
        result = 31 * result + index;
        result = 31 * result + conceptId.hashCode();
        result = 31 * result + (nodeId != null ? nodeId.hashCode() : 0);
        return result;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public int getIndex() {
        return index;
    }

    public NodeConceptId getConceptId() {
        return conceptId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
