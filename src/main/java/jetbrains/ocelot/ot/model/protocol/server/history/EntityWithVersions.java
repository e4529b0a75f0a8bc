package jetbrains.ocelot.ot.model.protocol.server.history;

import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.model.entity.Entity;

/**
 * A root with the versions of it that are stored; the root is at the upper one.
 */
public class EntityWithVersions {
  private final Entity myEntity;
  /**
   * The upper bound is the version the entity is at. The lower bound is the oldest version whose
   * history is kept.
   */
  private final Interval myVersions;

  public EntityWithVersions(Entity entity, Interval versions) {
    myEntity = entity;
    myVersions = versions;
  }

  public Entity getEntity() {
    return myEntity;
  }

  public Interval getVersions() {
    return myVersions;
  }
}
