/*
 * Removes one item from a set and fails if the item is absent. The inverse re-adds the item with
 * the same single-role flag.
 */
package jetbrains.ocelot.ot.model.ot.primitives.set;

import java.util.Set;

import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

public class RemoveFromSetOperation<ItemT> extends ChangeSetOperation<ItemT> {
  public RemoveFromSetOperation(ItemT item, boolean singleRole) {
    super(item, singleRole);
  }

  @Override
  public Set<ItemT> execute(Set<ItemT> set) {
    // Set.remove returns false when the item is absent, so a second remove of an item that is
    // already gone would throw; doTransform turns a concurrent remove of the same item into a nop
    // to avoid this.
    if (!set.remove(getItem())) {
      throw new IllegalStateException("No item in the set: " + getItem());
    }
    return set;
  }

  @Override
  public Operation<Set<ItemT>> invert() {
    return new AddToSetOperation<>(getItem(), isSingleRole());
  }

  /**
   * The same item removed twice is removed once.
   */
  @Override
  protected Operation<Set<ItemT>> doTransform(Operation<Set<ItemT>> other, boolean server) {
    if (other instanceof RemoveFromSetOperation && getItem().equals(((RemoveFromSetOperation<ItemT>) other).getItem())) {
      return new NopOperation<>();
    }
    // Every other case, including an add of the same item, is left to the base transform.
    return super.doTransform(other, server);
  }

  @Override
  protected String getName() {
    return "removeFromSet";
  }
}
