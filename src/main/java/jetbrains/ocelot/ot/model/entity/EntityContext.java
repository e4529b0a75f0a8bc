package jetbrains.ocelot.ot.model.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.event.EntityContextAdapter;

/**
 * Holds root entities and indexes every attached entity by id; entity changes under its roots are
 * reported to its entity listeners, root additions and removals to the listeners of the root set.
 */
public class EntityContext {
  /**
   * The root set gets this context directly. Child sets find it through their owner.
   */
  private final EntitySet myRoots = new EntitySet(this);
  private final Map<EntityId, Entity> myAllEntities = new HashMap<>();
  private final Listeners<EntityContextAdapter> myListeners = new Listeners<>();

  public EntitySet getRootEntities() {
    return myRoots;
  }

  public Entity getRoot(EntityId rootId) {
    return myRoots.get(rootId);
  }

  /**
   * Read-only view of all entities under the roots, by id.
   */
  public Map<EntityId, Entity> getAllEntities() {
    // This is a live read-only view, so it reflects later attach and detach calls.
    return Collections.unmodifiableMap(myAllEntities);
  }

  public Registration addEntityListener(EntityContextAdapter listener) {
    return myListeners.add(listener);
  }

  void fire(Consumer<EntityContextAdapter> caller) {
    myListeners.fire(caller);
  }

  /**
   * Indexes a subtree that is being attached; fails before indexing anything if an id is taken.
   */
  void attach(Entity entity) {
    // Checks the whole subtree before indexing any of it, so a duplicate id leaves the index
    // unchanged.
    check(entity);
    index(entity, true);
  }

  void detach(Entity entity) {
    // Removes the entity and every descendant from the index. Ids that are not indexed are
    // ignored.
    index(entity, false);
  }

  private void check(Entity entity) {
    if (myAllEntities.containsKey(entity.getId())) {
      throw new IllegalStateException("Duplicate entity id " + entity.getId());
    }
    for (EntityChildId role : entity.getChildIds()) {
      for (Entity child : entity.get(role)) {
        check(child);
      }
    }
  }

  private void index(Entity entity, boolean add) {
    if (add) {
      myAllEntities.put(entity.getId(), entity);
    } else {
      myAllEntities.remove(entity.getId());
    }
    for (EntityChildId role : entity.getChildIds()) {
      for (Entity child : entity.get(role)) {
        index(child, add);
      }
    }
  }
}
