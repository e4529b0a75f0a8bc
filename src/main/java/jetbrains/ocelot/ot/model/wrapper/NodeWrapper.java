package jetbrains.ocelot.ot.model.wrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.commons.collections.ExternalIndex;
import jetbrains.ocelot.ot.commons.collections.ExternalIndexObservableList;
import jetbrains.ocelot.ot.commons.collections.ObservableListWithMove;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;

/**
 * Typed view of one node of a model: properties and child lists read and edit the node, and changes
 * of the node reach the view. The context keeps one wrapper per node.
 */
public abstract class NodeWrapper<ParentT extends NodeWrapper<?>> {
  /**
   * Writes an index as "index:uid".
   */
  private static final Persister<ExternalIndex> INDEX_PERSISTER = Persisters.nullable(new Persister<ExternalIndex>() {
    @Override
    public ExternalIndex deserialize(String value) {
      // Splits at the first colon, so the uid may itself hold colons: "12:a:b" gives index 12 and
      // uid "a:b". A value without a colon makes substring throw.
      int colon = value.indexOf(':');
      return new ExternalIndex(Integer.parseInt(value.substring(0, colon)), value.substring(colon + 1));
    }

    @Override
    public String serialize(ExternalIndex value) {
      // deserialize must read back exactly the form toString gives, so the two must keep the same
      // "index:uid" shape.
      return value.toString();
    }
  });

  private final WrapperContext myContext;
  private final Node myNode;
  /**
   * Filled lazily by getProperty; propertyChanged looks here, so only properties already asked for
   * hear of changes.
   */
  private final Map<NodePropertyId, StoredProperty<?>> myProperties = new HashMap<>();

  /**
   * Wraps a new node of the concept, with a new id if the concept has ids; it is outside any model
   * until it is added somewhere.
   */
  protected NodeWrapper(WrapperContext ctx, NodeConceptId conceptId) {
    this(ctx, new Node(conceptId, conceptId.hasId() ? new NodeId() : null));
  }

  protected NodeWrapper(WrapperContext ctx, Node node) {
    myContext = ctx;
    myNode = node;
    // Registering here makes the context give this wrapper for the node from now on, replacing any
    // earlier one.
    ctx.register(node, this);
  }

  public NodeId getId() {
    return myNode.getId();
  }

  public Node getNode() {
    return myNode;
  }

  public WrapperContext getContext() {
    return myContext;
  }

  public Model getModel() {
    return myNode.getModel();
  }

  /**
   * Null for a node without a parent, since the context wraps null as null.
   */
  public ParentT getParentNode() {
    return myContext.getWrapperFor(myNode.getParent());
  }

  /**
   * The wrapper of the next node in the same child list, or null.
   */
  public NodeWrapper<?> getNextSibling() {
    return getSibling(1);
  }

  public NodeWrapper<?> getPrevSibling() {
    return getSibling(-1);
  }

  private NodeWrapper<?> getSibling(int offset) {
    Node parent = myNode.getParent();
    if (parent == null) {
      return null;
    }
    List<Node> siblings = parent.get(myNode.getRole());
    // The offset is added to this node's place; a result past either end gives null.
    int index = siblings.indexOf(myNode) + offset;
    return index >= 0 && index < siblings.size() ? myContext.getWrapperFor(siblings.get(index)) : null;
  }

  /**
   * One property object per id; a value equal to the persister's default is stored as absent.
   */
  @SuppressWarnings("unchecked")
  protected <T> Property<T> getProperty(NodePropertyId id, Persister<T> persister) {
    // Only the first persister given for an id is kept, so every caller must pass the same
    // persister for that id.
    return (Property<T>) myProperties.computeIfAbsent(id,
        key -> new StoredProperty<>(id, persister, () -> myNode.getValue(id), value -> myNode.setValue(id, value)));
  }

  protected Property<Boolean> getBoolProperty(NodePropertyId id) {
    return getProperty(id, Persisters.booleanPersister());
  }

  /**
   * The children of the role in stored order; the class only names their type.
   */
  protected <T extends NodeWrapper<?>> ObservableList<T> getChildren(NodeChildId id, Class<T> type) {
    // Each call makes a new view; edits through any view change the same node list.
    return new WrapperList<>(myContext, myNode.get(id));
  }

  /**
   * The children of the role ordered by the index each keeps in its own property, so a move
   * rewrites indexes instead of the stored order; a child without an index stands at its stored
   * place.
   */
  protected <T extends NodeWrapper<?>> ObservableListWithMove<T> getChildrenWithMove(NodeChildId id, final NodePropertyId indexId) {
    // Each child's index is read from its own property map, so reading an index makes a property
    // object on that child.
    return ExternalIndexObservableList.nullIndexSupport(new WrapperList<T>(myContext, myNode.get(id)),
        item -> item.getProperty(indexId, INDEX_PERSISTER));
  }

  /**
   * Called by the context for every property event of this node; properties never asked for have
   * no object and are skipped.
   */
  void propertyChanged(NodePropertyId id, String oldValue, String newValue) {
    StoredProperty<?> property = myProperties.get(id);
    if (property != null) {
      property.changed(oldValue, newValue);
    }
  }
}
