package jetbrains.ocelot.base.observable.collections;

/**
 * An item added, set or removed at an index; the old item is null for an add, the new one for a
 * remove.
 */
public class CollectionItemEvent<ItemT> {
  private final ItemT myOldItem;
  private final ItemT myNewItem;
  private final int myIndex;

  public CollectionItemEvent(ItemT oldItem, ItemT newItem, int index) {
    myOldItem = oldItem;
    myNewItem = newItem;
    myIndex = index;
  }

  public ItemT getOldItem() {
    return myOldItem;
  }

  public ItemT getNewItem() {
    return myNewItem;
  }

  public int getIndex() {
    return myIndex;
  }
}
