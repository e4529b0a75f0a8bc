package jetbrains.ocelot.ot.model.entity.ot;

import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * A context operation that works on one root.
 */
public interface RootOperation {
  /**
   * The id of the one root this operation reads or changes.
   */
  EntityId getRootId();
}
