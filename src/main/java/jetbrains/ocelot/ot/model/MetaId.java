/*
 * Id base class that pairs the id, and optionally a name, kept by BaseId with a set of enum flags.
 * The set is stored by reference as given, and toString() appends it in parentheses after BaseId's
 * text.
 */
package jetbrains.ocelot.ot.model;

import java.util.Set;

import jetbrains.ocelot.base.id.BaseId;

public abstract class MetaId<FlagT extends Enum<FlagT>> extends BaseId {
  private final Set<FlagT> myFlags;

  protected MetaId(Set<FlagT> flags) {
    myFlags = flags;
  }

  protected MetaId(String id, Set<FlagT> flags) {
    super(id);
    myFlags = flags;
  }

  protected MetaId(String id, String name, Set<FlagT> flags) {
    super(id, name);
    myFlags = flags;
  }

  /**
   * Returns the stored set itself, so a caller that changes it changes this id's flags.
   */
  public Set<FlagT> flags() {
    return myFlags;
  }

  @Override
  public String toString() {
    return super.toString() + '(' + myFlags + ')';
  }
}
