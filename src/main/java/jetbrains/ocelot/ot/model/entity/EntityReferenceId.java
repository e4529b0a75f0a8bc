/*
 * Key of a reference role; when it is a single role, its reference set rejects a second target.
 */
package jetbrains.ocelot.ot.model.entity;

import java.util.Set;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.RoleIdFlag;

public class EntityReferenceId extends RoleId {
  public EntityReferenceId(String id, Set<RoleIdFlag> flags) {
    super(id, flags);
  }
}
