/*
 * Pairs a root's tree of loaded entities with a version number for reconnecting, and derives from
 * the tree's leaves the entity references that are being reconnected.
 */
package jetbrains.ocelot.ot.model.protocol;

import java.util.HashSet;
import java.util.Set;

import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;

public class RootReconnectData {
  private LoadedEntitiesTreeElement myTreeElement;
  private int myVersion;

  public RootReconnectData(EntityId rootId, int version) {
    // Starts from a tree that holds only the root.
    this(new LoadedEntitiesTreeElement(rootId), version);
  }

  public RootReconnectData(LoadedEntitiesTreeElement root, int version) {
    myTreeElement = root;
    myVersion = version;
  }

  public EntityId getRootId() {
    return myTreeElement.getId();
  }

  public int getVersion() {
    return myVersion;
  }

  public LoadedEntitiesTreeElement getTreeElement() {
    return myTreeElement;
  }

  /**
   * Builds a new set on each call, with one reference from the root id to each leaf id of the
   * tree.
   */
  public Set<EntityReference> getReconnectingReferences(){
    Set<EntityId> leafs = myTreeElement.getLeafIds();
    Set<EntityReference> reconnecting = new HashSet<>();
    for (EntityId leafId : leafs) {
      reconnecting.add(new EntityReference(getRootId(), leafId));
    }
    return reconnecting;
  }

  @Override
  public String toString() {
    return "[v="+myVersion + ", root=" + myTreeElement + "]";
  }
}
