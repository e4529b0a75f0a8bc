/*
 * Stores entities keyed by id string and keeps each entity's container field in step with
 * membership, so an entity's parent, role and context follow from the set it is in. Adding and
 * removing also index or unindex the whole subtree in the context, fire item events to set
 * listeners and, for owned sets, fire child events to the context. A root set holds its context
 * directly, while an owned set finds its context through its owner on each call.
 */
package jetbrains.ocelot.ot.model.entity;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.CollectionListener;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.event.EntityChildAddedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityChildRemovedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityMovedEvent;

/**
 * The children of one role of an entity, or the roots of a context; kept in id order. Adding an
 * entity that sits elsewhere takes it out of its old set first, except that a child moving between
 * sets of the same role within one context is reported as a move and keeps its content.
 */
public class EntitySet extends AbstractSet<Entity> implements ObservableSet<Entity> {
  /**
   * Set only for the root set of a context; owned sets leave it null.
   */
  private final EntityContext myContext;
  private final Entity myOwner;
  private final EntityChildId myRole;
  private final TreeMap<String, Entity> myItems = new TreeMap<>();
  private final Listeners<CollectionListener<? super Entity>> myListeners = new Listeners<>();

  EntitySet(EntityContext context) {
    myContext = context;
    myOwner = null;
    myRole = null;
  }

  EntitySet(Entity owner, EntityChildId role) {
    myContext = null;
    myOwner = owner;
    myRole = role;
  }

  /**
   * The entity holding this set, null for the roots of a context.
   */
  public Entity getOwner() {
    return myOwner;
  }

  public EntityChildId getRole() {
    return myRole;
  }

  EntityContext getContext() {
    // Owned sets ask their owner, so the answer changes as the owner is attached or detached.
    return myOwner == null ? myContext : myOwner.getEntityContext();
  }

  public Entity get(EntityId id) {
    return myItems.get(id.getId());
  }

  @Override
  public int size() {
    return myItems.size();
  }

  @Override
  public boolean contains(Object o) {
    // Identity check: a different Entity object with the same id is not contained.
    return o instanceof Entity && myItems.get(((Entity) o).getId().getId()) == o;
  }

  @Override
  public Iterator<Entity> iterator() {
    // Iterates over a snapshot, so removal while iterating is allowed.
    final Iterator<Entity> it = new ArrayList<>(myItems.values()).iterator();
    return new Iterator<Entity>() {
      private Entity myLast;

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public Entity next() {
        return myLast = it.next();
      }

      @Override
      public void remove() {
        EntitySet.this.remove(myLast);
      }
    };
  }

  @Override
  public boolean add(Entity entity) {
    // Adding an entity to the set it is already in does nothing and returns false.
    if (entity.getContainer() == this) return false;
    if (myItems.containsKey(entity.getId().getId())) {
      throw new IllegalStateException("Duplicate entity id " + entity.getId());
    }
    if (myRole != null && myRole.isSingleRole() && !isEmpty()) {
      throw new IllegalStateException("Add into not empty single role " + myRole);
    }
    // Walks up from the owner; adding the owner itself or any of its ancestors would make a cycle.
    for (Entity e = myOwner; e != null; e = e.getParent()) {
      if (e == entity) throw new IllegalStateException("Entity cannot be added under itself: " + entity.getId());
    }
    EntityContext context = getContext();
    EntitySet old = entity.getContainer();
    if (old != null) {
      // Move case: both sets are owned, have the same role and share one non-null context. The
      // context index stays as it is because the subtree never leaves the context, and only
      // onChildMoved is fired instead of a removal and an addition.
      if (myOwner != null && old.myOwner != null && myRole.equals(old.myRole) && context != null && context == old.getContext()) {
        old.myItems.remove(entity.getId().getId());
        // Called after the map removal, which still yields the old index because indexOf counts
        // only smaller ids.
        old.fireItem(entity, false);
        insert(entity);
        context.fire(l -> l.onChildMoved(new EntityMovedEvent(entity, old.myOwner)));
        return true;
      }
      // Any other move detaches the subtree from the old set's context and fires its removal
      // first.
      old.remove(entity);
    }
    if (context != null) {
      // Checks the whole subtree for ids already taken and indexes it before the entity is
      // inserted.
      context.attach(entity);
    }
    insert(entity);
    // Root additions have no owner and are reported only to set listeners.
    if (context != null && myOwner != null) {
      context.fire(l -> l.onChildAdded(new EntityChildAddedEvent(myOwner, entity, myRole)));
    }
    return true;
  }

  private void insert(Entity entity) {
    myItems.put(entity.getId().getId(), entity);
    // The container is set before fireItem, so listeners already see the entity's new parent.
    entity.setContainer(this);
    fireItem(entity, true);
  }

  @Override
  public boolean remove(Object o) {
    if (!contains(o)) return false;
    Entity entity = (Entity) o;
    EntityContext context = getContext();
    // The index is taken before the entity leaves the map.
    int index = indexOf(entity);
    myItems.remove(entity.getId().getId());
    // Cleared so that the entity reports no parent, role or context from here on.
    entity.setContainer(null);
    if (context != null) {
      context.detach(entity);
    }
    CollectionItemEvent<Entity> event = new CollectionItemEvent<>(entity, null, index);
    myListeners.fire(l -> l.onItemRemoved(event));
    if (context != null && myOwner != null) {
      context.fire(l -> l.onChildRemoved(new EntityChildRemovedEvent(myOwner, entity, myRole)));
    }
    return true;
  }

  private int indexOf(Entity entity) {
    // Counts entries with a smaller id string: with "a" and "c" stored, "b" gets index 1 and "a"
    // gets 0.
    return myItems.headMap(entity.getId().getId()).size();
  }

  private void fireItem(Entity entity, boolean added) {
    int index = indexOf(entity);
    CollectionItemEvent<Entity> event = added ? new CollectionItemEvent<>(null, entity, index) : new CollectionItemEvent<>(entity, null, index);
    myListeners.fire(l -> {
      if (added) {
        l.onItemAdded(event);
      } else {
        l.onItemRemoved(event);
      }
    });
  }

  @Override
  public Registration addListener(CollectionListener<? super Entity> listener) {
    return myListeners.add(listener);
  }
}
