package jetbrains.ocelot.base.observable.collections;

public interface CollectionListener<ItemT> {
  void onItemAdded(CollectionItemEvent<? extends ItemT> event);

  void onItemSet(CollectionItemEvent<? extends ItemT> event);

  void onItemRemoved(CollectionItemEvent<? extends ItemT> event);
}
