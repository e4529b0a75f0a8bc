package jetbrains.ocelot.ot.model.protocol.server;

import java.util.Collection;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * A model with the thread it lives on, whose roots can be unloaded; used on that thread only.
 */
public interface ModelAware {
  EventDispatchThread getEdt();

  EntityContext getModel();

  /**
   * Drops the given roots from the model.
   */
  void unloadRoots(Collection<EntityId> rootIds);
}
