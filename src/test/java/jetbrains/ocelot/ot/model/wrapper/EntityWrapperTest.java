/*
 * Tests that entity wrappers keep typed properties and child collections in step with their Entity
 * in both directions. It also checks that a WrapperContext loads and unloads roots and drops
 * wrappers of removed entities on gc, and that edits made inside one command are reported as one
 * operation. Each test uses a fresh context whose instance initializer registers a factory for the
 * Item concept. addRoot creates an Item and adds it to the context's roots, which is the starting
 * point for every test.
 */
package jetbrains.ocelot.ot.model.wrapper;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.ot.command.OtCommandAdapter;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EntityWrapperTest {
  /**
   * JUnit builds a new test instance for each test method, so each test gets its own context,
   * factory registration and roots.
   */
  private final WrapperContext myContext = new WrapperContext();

  {
    // The factory returns null for any other concept, so only entities with Item.CONCEPT are
    // wrapped as Item when getWrapperFor meets an entity created outside a wrapper.
    myContext.addEntityWrapperFactory((ctx, e) -> Item.CONCEPT.equals(e.getConceptId()) ? new Item(ctx, e) : null);
  }

  /**
   * Adding the wrapper to getRoots also makes its entity a root of the entity context, which the
   * load, unload and gc test depends on.
   */
  private Item addRoot() {
    Item root = new Item(myContext);
    myContext.getRoots().add(root);
    return root;
  }

  @Test
  public void propertyEditsReachTheEntityAndEntityChangesReachTheProperty() {
    Item root = addRoot();
    List<String> seen = new ArrayList<>();
    // The handler records each change as "old>new", so the expected list shows that both the
    // property set and the direct entity set fire events.
    root.name.addHandler(e -> seen.add(e.getOldValue() + ">" + e.getNewValue()));
    root.name.set("a");
    // Writing straight to the entity must reach the wrapper's property, giving the second event
    // "a>b".
    root.getEntity().set(Item.NAME, "b");
    assertEquals("b", root.name.get());
    assertEquals(List.of("null>a", "a>b"), seen);
  }

  @Test
  public void childSetsAndSingleChildrenFollowTheEntityTree() {
    Item root = addRoot();
    List<Item> added = new ArrayList<>();
    root.items.addListener(new CollectionAdapter<Item>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends Item> event) {
        added.add(event.getNewItem());
      }
    });
    Item child = new Item(myContext);
    root.items.add(child);
    Entity external = new Entity(Item.CONCEPT);
    // A raw entity is added to the child role rather than a wrapper; the factory must wrap it, and
    // the set's listener then reports that wrapper after child.
    root.getEntity().get(Item.ITEMS).add(external);
    Item wrapped = myContext.getWrapperFor(external);
    assertEquals(List.of(child, wrapped), added);
    assertTrue(root.items.contains(wrapped));

    // Removing through the wrapper set also removes child's entity, so only the external entity
    // stays in the ITEMS role.
    root.items.removeIf(item -> item == child);
    assertEquals(1, root.getEntity().get(Item.ITEMS).size());

    List<String> changes = new ArrayList<>();
    root.main.addHandler(e -> changes.add(e.getOldValue() + ">" + e.getNewValue()));
    Item first = new Item(myContext);
    Item second = new Item(myContext);
    // MAIN is a SINGLE role: replacing first with second fires two events, first leaving
    // ("first>null") and then second arriving ("null>second"), not one "first>second".
    root.main.set(first);
    root.main.set(second);
    assertSame(second, root.main.get());
    assertEquals(List.of("null>" + first, first + ">null", "null>" + second), changes);
  }

  @Test
  public void localPeerLoadsAndUnloadsRootsAndGcForgetsRemovedEntities() {
    Item root = addRoot();
    List<Item> loaded = new ArrayList<>();
    // The assertion follows at once without waiting, so the load of an existing root must complete
    // synchronously.
    myContext.<Item>loadRoot(root.getId()).onSuccess(loaded::add);
    assertEquals(List.of(root), loaded);
    List<Throwable> failures = new ArrayList<>();
    // An id with no root in the context fails the Async rather than succeeding with null.
    myContext.loadEntity(new EntityReference(new EntityId("other"))).onFailure(failures::add);
    assertEquals(1, failures.size());

    List<EntityWrapper<?>> removed = new ArrayList<>();
    myContext.getRoots().addListener(new CollectionAdapter<EntityWrapper<?>>() {
      @Override
      public void onItemRemoved(CollectionItemEvent<? extends EntityWrapper<?>> event) {
        removed.add(event.getOldItem());
      }
    });
    Item kept = addRoot();
    // Unloading removes root from the roots list, which fires onItemRemoved, and removes its
    // entity from the entity context while kept stays.
    myContext.unloadRoot(root.getId());
    assertEquals(List.of(root), removed);
    assertNull(myContext.getEntityContext().getRoot(root.getId()));

    // After gc the context no longer holds root's wrapper, so getWrapperFor builds a new Item for
    // the same entity; kept's wrapper survives because its entity is still a root.
    myContext.gc();
    assertSame(kept, myContext.getWrapperFor(kept.getEntity()));
    assertNotSame(root, myContext.getWrapperFor(root.getEntity()));
  }

  @Test
  public void editsInOneCommandAreOneOperation() {
    Item root = addRoot();
    List<Operation<EntityContext>> ops = new ArrayList<>();
    EntityContextCommandProcessor processor = myContext.get(EntityContextCommandProcessor.KEY);
    processor.addListener(new OtCommandAdapter<EntityContext>() {
      @Override
      public void onOperationPerformed(Operation<EntityContext> op) {
        ops.add(op);
      }
    });
    // A property set and a child add inside one execute reach the listener as a single operation.
    processor.execute(() -> {
      root.name.set("x");
      root.items.add(new Item(myContext));
    });
    assertEquals(1, ops.size());
  }

  /**
   * The two constructors serve two paths: the one taking only a context creates a new entity of
   * CONCEPT, and the one taking an entity is used by the factory to wrap an existing one.
   */
  static class Item extends EntityWrapper<Item> {
    static final EntityConceptId CONCEPT = new EntityConceptId("item", "Item");
    static final EntityPropertyId NAME = new EntityPropertyId("name");
    /**
     * A MULTI role backs an observable set, while MAIN's SINGLE role backs a single-valued
     * property.
     */
    static final EntityChildId ITEMS = new EntityChildId("items", RoleId.MULTI);
    static final EntityChildId MAIN = new EntityChildId("main", RoleId.SINGLE);

    /**
     * Field initializers run after the super constructor, so these getters bind to the entity that
     * the super constructor has already set up.
     */
    final Property<String> name = getProperty(NAME, Persisters.stringPersister());
    final ObservableSet<Item> items = getChildren(ITEMS);
    final Property<Item> main = getChild(MAIN);

    Item(WrapperContext ctx) {
      super(ctx, CONCEPT);
    }

    Item(WrapperContext ctx, Entity entity) {
      super(ctx, entity);
    }
  }
}
