package jetbrains.ocelot.ot.model.ot.primitives.set;

import java.util.Set;

import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

public class AddToSetOperation<ItemT> extends ChangeSetOperation<ItemT> {
  public AddToSetOperation(ItemT item, boolean singleRole) {
    super(item, singleRole);
  }

  @Override
  public Set<ItemT> execute(Set<ItemT> set) {
    // A single role holds at most one item, so an add there needs an empty set.
    if (isSingleRole() && !set.isEmpty()) {
      throw new IllegalStateException("Add into not empty single-item set: " + set);
    }
    // Adding an item already present fails instead of doing nothing, which keeps invert exact.
    if (!set.add(getItem())) {
      throw new IllegalStateException("Item is in the set already: " + getItem());
    }
    return set;
  }

  @Override
  public Operation<Set<ItemT>> invert() {
    return new RemoveFromSetOperation<>(getItem(), isSingleRole());
  }

  /**
   * The same item added twice is added once. In a single role the server's item takes the slot, so a client takes
   * its own item out before adding the server's.
   */
  @Override
  protected Operation<Set<ItemT>> doTransform(Operation<Set<ItemT>> other, boolean server) {
    if (other instanceof AddToSetOperation) {
      if (getItem().equals(((AddToSetOperation<ItemT>) other).getItem())) {
        return new NopOperation<>();
      }
      if (isSingleRole()) {
        // On the client, invert takes out its own item first, and then other adds the server's.
        return server ? new NopOperation<>() : new CompositeOperation<>(invert(), other);
      }
    }
    return super.doTransform(other, server);
  }

  @Override
  protected String getName() {
    return "addToSet";
  }
}
