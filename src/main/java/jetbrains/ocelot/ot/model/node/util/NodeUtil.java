package jetbrains.ocelot.ot.model.node.util;

import java.util.Objects;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;

/**
 * Comparisons of node ids that accept null.
 */
public final class NodeUtil {
  public static boolean nonNullAndEqual(NodeId id1, NodeId id2) {
    // Two null ids are not equal here, unlike in equal below.
    return id1 != null && id1.equals(id2);
  }

  public static boolean equal(NodeId id1, NodeId id2) {
    return Objects.equals(id1, id2);
  }

  /**
   * A null id matches only a node without id.
   */
  public static boolean equalId(Node node, NodeId id) {
    return Objects.equals(node.getId(), id);
  }

  public static NodeId getId(Node node) {
    // A missing node has no id.
    return node == null ? null : node.getId();
  }

  /**
   * A node has an id exactly when its concept says so.
   */
  public static boolean areConsistent(NodeConceptId conceptId, NodeId id) {
    return conceptId.hasId() == (id != null);
  }

  private NodeUtil() {
  }
}
