package jetbrains.ocelot.ot.model.protocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * A node of a loaded-entities tree: an entity and the loaded entities under it. A node without
 * children stands for an entity loaded with its whole subtree.
 */
public class LoadedEntitiesTreeElement {
  private final EntityId myId;
  private final List<LoadedEntitiesTreeElement> myChildren = new ArrayList<>();

  public LoadedEntitiesTreeElement(EntityId id) {
    myId = id;
  }

  public EntityId getId() {
    return myId;
  }

  /**
   * Returns the live list, so adding to it has the same effect as addChild.
   */
  public List<LoadedEntitiesTreeElement> getChildren() {
    return myChildren;
  }

  public void addChild(LoadedEntitiesTreeElement child) {
    myChildren.add(child);
  }

  /**
   * Gives the ids of the childless nodes. For r[a[b], c] the result is {b, c}; a lone node gives
   * its own id.
   */
  public Set<EntityId> getLeafIds() {
    Set<EntityId> leafs = new HashSet<>();
    collectLeafs(leafs);
    return leafs;
  }

  private void collectLeafs(Set<EntityId> leafs) {
    if (myChildren.isEmpty()) {
      leafs.add(myId);
    }
    for (LoadedEntitiesTreeElement child : myChildren) {
      child.collectLeafs(leafs);
    }
  }

  @Override
  public String toString() {
    // A leaf prints as its id and an inner node as its id followed by its children, for example
    // r[a, b].
    return myChildren.isEmpty() ? myId.toString() : myId + myChildren.toString();
  }
}
