/*
 * Provides recursive walks over a node and its children by role: a deep copy, a depth-first search
 * by id, and an indented text dump of a model.
 */
package jetbrains.ocelot.ot.model.node;

/**
 * Copying, searching and printing node trees.
 */
public final class Nodes {
  public static Node copy(Node node) {
    // The copy keeps the same concept and ids and starts detached, so it can be handed to a new
    // Model.
    Node result = new Node(node.getConceptId(), node.getId());
    for (NodePropertyId property : node.getPropertyIds()) {
      result.setValue(property, node.getValue(property));
    }
    for (NodeChildId role : node.getChildIds()) {
      // Children are copied in order into the same roles; empty roles are skipped because
      // getChildIds leaves them out.
      for (Node child : node.get(role)) {
        result.get(role).add(copy(child));
      }
    }
    return result;
  }

  static Node find(Node node, NodeId id) {
    // The search is pre-order, checking the node itself before its children, so the first match in
    // document order is returned.
    if (id.equals(node.getId())) {
      return node;
    }
    for (NodeChildId role : node.getChildIds()) {
      for (Node child : node.get(role)) {
        Node found = find(child, id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static String prettyPrint(Model model, String indent) {
    StringBuilder result = new StringBuilder();
    print(model.getRootNode(), indent, result);
    return result.toString();
  }

  private static void print(Node node, String indent, StringBuilder out) {
    // A node with a null id prints only its concept. Properties and role headings are indented two
    // spaces deeper than their node, and child nodes four spaces deeper.
    out.append(indent).append(node.getConceptId()).append(node.getId() == null ? "" : " " + node.getId()).append('\n');
    for (NodePropertyId property : node.getPropertyIds()) {
      out.append(indent).append("  ").append(property).append(" = ").append(node.getValue(property)).append('\n');
    }
    for (NodeChildId role : node.getChildIds()) {
      out.append(indent).append("  ").append(role).append(":\n");
      for (Node child : node.get(role)) {
        print(child, indent + "    ", out);
      }
    }
  }

  private Nodes() {
  }
}
