package jetbrains.ocelot.base.observable.collections.list;

import java.util.AbstractList;

import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.CollectionListener;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A list whose add, set and remove go through {@link #doAdd}, {@link #doSet} and {@link #doRemove},
 * then tell the listeners. Bulk changes and iterator removal reach listeners one item at a time.
 */
public abstract class AbstractObservableList<ItemT> extends AbstractList<ItemT> implements ObservableList<ItemT> {
  private final Listeners<CollectionListener<? super ItemT>> myListeners = new Listeners<>();

  protected abstract void doAdd(int index, ItemT item);

  protected abstract void doRemove(int index);

  /**
   * A set is a remove followed by an add unless a subclass can replace in place.
   */
  protected void doSet(int index, ItemT item) {
    doRemove(index);
    doAdd(index, item);
  }

  @Override
  public void add(int index, ItemT item) {
    doAdd(index, item);
    final CollectionItemEvent<ItemT> event = new CollectionItemEvent<>(null, item, index);
    myListeners.fire(l -> l.onItemAdded(event));
  }

  @Override
  public ItemT set(int index, ItemT item) {
    ItemT old = get(index);
    doSet(index, item);
    final CollectionItemEvent<ItemT> event = new CollectionItemEvent<>(old, item, index);
    myListeners.fire(l -> l.onItemSet(event));
    return old;
  }

  @Override
  public ItemT remove(int index) {
    ItemT old = get(index);
    doRemove(index);
    final CollectionItemEvent<ItemT> event = new CollectionItemEvent<>(old, null, index);
    myListeners.fire(l -> l.onItemRemoved(event));
    return old;
  }

  @Override
  public Registration addListener(CollectionListener<? super ItemT> listener) {
    return myListeners.add(listener);
  }
}
