package jetbrains.ocelot.base.observable.collections;

/**
 * A listener with no-op hooks; by default a set is heard as the old item removed and the new one
 * added at the same index.
 */
public class CollectionAdapter<ItemT> implements CollectionListener<ItemT> {
  @Override
  public void onItemAdded(CollectionItemEvent<? extends ItemT> event) {
  }

  @Override
  public void onItemSet(CollectionItemEvent<? extends ItemT> event) {
    onItemRemoved(new CollectionItemEvent<>(event.getOldItem(), null, event.getIndex()));
    onItemAdded(new CollectionItemEvent<>(null, event.getNewItem(), event.getIndex()));
  }

  @Override
  public void onItemRemoved(CollectionItemEvent<? extends ItemT> event) {
  }
}
