/*
 * Id of a role, whose flag set tells whether the role is single. The SINGLE and MULTI presets are
 * the two flag sets the constructors are meant to receive.
 */
package jetbrains.ocelot.ot.model;

import java.util.EnumSet;
import java.util.Set;

public abstract class RoleId extends MetaId<RoleIdFlag> {
  public static final Set<RoleIdFlag> SINGLE = EnumSet.of(RoleIdFlag.SINGLE);
  /**
   * MULTI is the empty set, so a role counts as multi simply because SINGLE is absent.
   */
  public static final Set<RoleIdFlag> MULTI = EnumSet.noneOf(RoleIdFlag.class);

  protected RoleId(Set<RoleIdFlag> flags) {
    super(flags);
  }

  protected RoleId(String id, Set<RoleIdFlag> flags) {
    super(id, flags);
  }

  protected RoleId(String id, String name, Set<RoleIdFlag> flags) {
    super(id, name, flags);
  }

  public boolean isSingleRole() {
    return flags().contains(RoleIdFlag.SINGLE);
  }

  @Override
  public String toString() {
    // A single role gets " (single)" after MetaId's "(flags)" suffix, so it ends in "([SINGLE])
    // (single)".
    return super.toString() + (isSingleRole() ? " (single)" : "");
  }
}
