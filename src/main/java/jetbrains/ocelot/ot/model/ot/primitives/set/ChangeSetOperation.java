package jetbrains.ocelot.ot.model.ot.primitives.set;

import java.util.Set;

import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Adds or removes one item of a set; a single-role set holds at most one item.
 */
public abstract class ChangeSetOperation<ItemT> extends BaseOperation<Set<ItemT>> {
  private final ItemT myItem;
  private final boolean mySingleRole;

  /**
   * Items need a working equals, because transforms compare them with it.
   */
  protected ChangeSetOperation(ItemT item, boolean singleRole) {
    myItem = item;
    mySingleRole = singleRole;
  }

  public ItemT getItem() {
    return myItem;
  }

  public boolean isSingleRole() {
    return mySingleRole;
  }

  protected abstract String getName();

  @Override
  public String toString() {
    // A single role prints as addToSet[x;single].
    return getName() + "[" + myItem + (mySingleRole ? ";single" : "") + "]";
  }
}
