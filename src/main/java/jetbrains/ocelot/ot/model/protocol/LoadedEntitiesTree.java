package jetbrains.ocelot.ot.model.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * The parts of roots a client holds: the entities it loaded, each with its whole subtree, and the
 * entities on the way from a root to them, which the client holds without their content.
 */
public class LoadedEntitiesTree {
  /**
   * Every held entity is a key, mapped to its parent id or to null for a root. Every id in
   * myLoaded is also a key here.
   */
  private final Map<EntityId, EntityId> myParents = new HashMap<>();
  private final Set<EntityId> myLoaded = new HashSet<>();

  /**
   * True when the client holds the entity, loaded or on the way to a loaded one.
   */
  public boolean contains(EntityId id) {
    return myParents.containsKey(id);
  }

  public boolean isDirectlyLoaded(EntityId id) {
    return myLoaded.contains(id);
  }

  /**
   * True for an entity the client holds only as the way to loaded ones.
   */
  public boolean entityHasLoadedDescendants(EntityId id) {
    return contains(id) && !isDirectlyLoaded(id);
  }

  /**
   * Walks the model's parent chain, not myParents, so an entity below a loaded one counts even
   * when this tree does not list it.
   */
  public boolean isInLoadedSubtree(Entity entity) {
    for (Entity e = entity; e != null; e = e.getParent()) {
      if (isDirectlyLoaded(e.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Marks an entity of a model loaded, with the way to it; what was held under it is now part of it.
   */
  public void add(Entity entity) {
    // Entries strictly below the entity are cleared first, because once it is loaded its subtree
    // is covered by the entity alone.
    removeUnder(entity.getId(), false);
    for (Entity e = entity; e != null; e = e.getParent()) {
      // putIfAbsent keeps parent entries already held, so ancestors shared with other loaded
      // entities are left as they are.
      myParents.putIfAbsent(e.getId(), e.getParent() == null ? null : e.getParent().getId());
    }
    myLoaded.add(entity.getId());
  }

  /**
   * Adds what a client reports to hold under a parent, null for a root: leaves are loaded.
   */
  public void add(EntityId parentId, LoadedEntitiesTreeElement element) {
    // Overwrites any parent already recorded for the id. Recursion is as deep as the element tree.
    myParents.put(element.getId(), parentId);
    if (element.getChildren().isEmpty()) {
      myLoaded.add(element.getId());
    }
    for (LoadedEntitiesTreeElement child : element.getChildren()) {
      add(element.getId(), child);
    }
  }

  /**
   * Forgets an entity with all it holds under it.
   */
  public void remove(EntityId id) {
    removeUnder(id, true);
  }

  /**
   * Forgets the entities a model no longer has.
   */
  public void retainAll(Map<EntityId, Entity> entities) {
    // Only the key set of the map is used; a key the map lacks drops out of both collections.
    myParents.keySet().retainAll(entities.keySet());
    myLoaded.retainAll(entities.keySet());
  }

  /**
   * Removes every held entity that has id above it in myParents, and id itself when inclusive is
   * true. Each key's chain is walked, so the cost is keys times depth.
   */
  private void removeUnder(EntityId id, boolean inclusive) {
    Set<EntityId> removed = new HashSet<>();
    for (EntityId e : myParents.keySet()) {
      for (EntityId a = inclusive ? e : myParents.get(e); a != null; a = myParents.get(a)) {
        if (a.equals(id)) {
          removed.add(e);
          break;
        }
      }
    }
    // Removal comes after the loop, because removing keys while iterating keySet would throw
    // ConcurrentModificationException.
    myParents.keySet().removeAll(removed);
    myLoaded.removeAll(removed);
  }
}
