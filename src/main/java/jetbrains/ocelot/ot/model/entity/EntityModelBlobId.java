/*
 * Key of a node-model blob within an entity, ordered by its id string.
 */
package jetbrains.ocelot.ot.model.entity;

import jetbrains.ocelot.base.id.BaseId;

public class EntityModelBlobId extends BaseId {
  public EntityModelBlobId(String id) {
    super(id);
  }

  public EntityModelBlobId(String id, String name) {
    super(id, name);
  }
}
