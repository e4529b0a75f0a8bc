/*
 * Id of an entity's concept; EntityDiffBuilder recreates a child whose concept changes.
 */
package jetbrains.ocelot.ot.model.entity;

import jetbrains.ocelot.base.id.BaseId;

public class EntityConceptId extends BaseId {
  public EntityConceptId(String id) {
    super(id);
  }

  public EntityConceptId(String id, String name) {
    super(id, name);
  }
}
