/*
 * Key of a string property of an entity; Entity orders properties by its id string.
 */
package jetbrains.ocelot.ot.model.entity;

import jetbrains.ocelot.base.id.BaseId;

public class EntityPropertyId extends BaseId {
  public EntityPropertyId(String id) {
    super(id);
  }

  public EntityPropertyId(String id, String name) {
    super(id, name);
  }
}
