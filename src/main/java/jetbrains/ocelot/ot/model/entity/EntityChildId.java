/*
 * Id of a child role of an entity; EntitySet checks isSingleRole on it to allow at most one child.
 */
package jetbrains.ocelot.ot.model.entity;

import java.util.Set;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.RoleIdFlag;

public class EntityChildId extends RoleId {
  public EntityChildId(String id, Set<RoleIdFlag> flags) {
    super(id, flags);
  }

  public EntityChildId(String id, String name, Set<RoleIdFlag> flags) {
    super(id, name, flags);
  }
}
