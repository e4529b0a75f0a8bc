/*
 * Tests node wrappers over a Node model. Child list edits and node edits must flow both ways, with
 * index-carrying events. Sibling and parent navigation must follow the child list. A list with
 * move must keep its visible order in each child's INDEX property while the node's child list
 * stays in insertion order. The instance initializer registers a type-mapping factory for Cell,
 * creates the root cell, and stores its node as a Model blob on a root holder entity, tying the
 * node tree to the context's entity context.
 */
package jetbrains.ocelot.ot.model.wrapper;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.commons.collections.ObservableListWithMove;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class NodeWrapperTest {
  private final WrapperContext myContext = new WrapperContext();
  private final Cell myRoot;

  {
    // The factory maps Cell.CONCEPT to the Cell(ctx, node) constructor, used when a node made
    // outside a wrapper first needs one.
    myContext.addNodeWrapperFactory(new TypeMappingNodeFactory(new TypeMappingNodeFactory.Type<>(Cell.CONCEPT, Cell::new)));
    myRoot = new Cell(myContext);
    Entity holder = new Entity(new EntityConceptId("holder"));
    myContext.getEntityContext().getRootEntities().add(holder);
    // This must run before any test edits myRoot, because storing the root node's model on a root
    // entity is what puts the node tree under the context.
    holder.set(new EntityModelBlobId("model"), new Model(myRoot.getNode()));
  }

  private static List<String> texts(List<Cell> cells) {
    List<String> result = new ArrayList<>();
    cells.forEach(c -> result.add(c.text.get()));
    return result;
  }

  private Cell cell(String text) {
    Cell result = new Cell(myContext);
    result.text.set(text);
    return result;
  }

  @Test
  public void childListEditsReachTheNodeAndModelChangesReachTheWrappers() {
    List<String> seen = new ArrayList<>();
    myRoot.cells.addListener(new CollectionAdapter<Cell>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends Cell> event) {
        seen.add(event.getNewItem().text.get() + "@" + event.getIndex());
      }
    });
    Cell a = cell("a");
    myRoot.cells.add(a);
    Node external = new Node(Cell.CONCEPT, new NodeId());
    external.setValue(Cell.TEXT, "b");
    // Inserting b at index 0 on the raw node list puts it before a, and the wrapper list reports
    // it at index 0, hence "b@0".
    myRoot.getNode().get(Cell.CELLS).add(0, external);
    assertEquals(List.of("a@0", "b@0"), seen);

    Cell b = myContext.getWrapperFor(external);
    assertEquals(List.of(b, a), myRoot.cells);
    // Sibling links follow the list order b, a; a is last, so it has no next sibling.
    assertSame(a, b.getNextSibling());
    assertSame(b, a.getPrevSibling());
    assertNull(a.getNextSibling());
    assertSame(myRoot, a.getParentNode());

    List<String> changes = new ArrayList<>();
    a.text.addHandler(e -> changes.add(e.getOldValue() + ">" + e.getNewValue()));
    // A node edit followed by a property edit fires "a>c" then "c>d", and the node ends with the
    // last value.
    a.getNode().setValue(Cell.TEXT, "c");
    a.text.set("d");
    assertEquals("d", a.getNode().getValue(Cell.TEXT));
    assertEquals(List.of("a>c", "c>d"), changes);
  }

  @Test
  public void listWithMoveKeepsOrderInIndexesNotInTheNodeList() {
    myRoot.ordered.add(cell("a"));
    myRoot.ordered.add(cell("b"));
    // Adding a, then b, then inserting c at 1 gives [a, c, b]; move(0, 2) takes a to the end,
    // giving [c, b, a].
    myRoot.ordered.add(1, cell("c"));
    myRoot.ordered.move(0, 2);
    assertEquals(List.of("c", "b", "a"), texts(myRoot.ordered));
    List<Cell> stored = new ArrayList<>();
    // The node's own child list stays [a, b, c] in the order the cells were added, because the
    // visible order lives in the INDEX values.
    myRoot.getNode().get(Cell.ORDERED).forEach(n -> stored.add(myContext.getWrapperFor(n)));
    assertEquals(List.of("a", "b", "c"), texts(stored));

    // Removing index 1 drops b, the second cell in visible order, and the node list shrinks to two
    // as well.
    myRoot.ordered.remove(1);
    assertEquals(List.of("c", "a"), texts(myRoot.ordered));
    assertEquals(2, myRoot.getNode().get(Cell.ORDERED).size());
  }

  static class Cell extends NodeWrapper<Cell> {
    static final NodeConceptId CONCEPT = new NodeConceptId("cell", true);
    static final NodePropertyId TEXT = new NodePropertyId("text");
    static final NodePropertyId INDEX = new NodePropertyId("index");
    static final NodeChildId CELLS = new NodeChildId("cells", RoleId.MULTI);
    static final NodeChildId ORDERED = new NodeChildId("ordered", RoleId.MULTI);

    final Property<String> text = getProperty(TEXT, Persisters.stringPersister());
    final ObservableList<Cell> cells = getChildren(CELLS, Cell.class);
    /**
     * ORDERED's visible order is stored per child in the INDEX property rather than in the node
     * list.
     */
    final ObservableListWithMove<Cell> ordered = getChildrenWithMove(ORDERED, INDEX);

    Cell(WrapperContext ctx) {
      super(ctx, CONCEPT);
    }

    Cell(WrapperContext ctx, Node node) {
      super(ctx, node);
    }
  }
}
