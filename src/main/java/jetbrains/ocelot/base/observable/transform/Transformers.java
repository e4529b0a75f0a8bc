package jetbrains.ocelot.base.observable.transform;

import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.ObservableCollection;
import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.registration.Registration;

public final class Transformers {
  /**
   * A list of the source's items kept sorted by each item's property, nulls first; items with equal
   * values keep the order they arrived in. An item whose value changes is moved only if it is out
   * of order.
   */
  public static <ItemT, ValueT extends Comparable<? super ValueT>> Transformer<ObservableCollection<ItemT>, ObservableList<ItemT>> sortBy(
      final Function<? super ItemT, ? extends ReadableProperty<ValueT>> propSpec) {
    return source -> {
      final ObservableList<ItemT> target = new ObservableArrayList<>();
      final Map<ItemT, Registration> handlers = new HashMap<>();
      final CollectionAdapter<ItemT> listener = new CollectionAdapter<ItemT>() {
        @Override
        public void onItemAdded(CollectionItemEvent<? extends ItemT> event) {
          final ItemT item = event.getNewItem();
          target.add(position(target, item, -1), item);
          handlers.put(item, propSpec.apply(item).addHandler(e -> {
            int index = target.indexOf(item);
            int newIndex = position(target, item, index);
            if (newIndex != index) {
              target.remove(index);
              target.add(newIndex, item);
            }
          }));
        }

        @Override
        public void onItemRemoved(CollectionItemEvent<? extends ItemT> event) {
          ItemT item = event.getOldItem();
          handlers.remove(item).remove();
          target.remove(target.indexOf(item));
        }

        /**
         * Where the item goes among the target's other items: the current index when it is still in
         * order there, otherwise after the last item not greater than it.
         */
        private int position(ObservableList<ItemT> list, ItemT item, int current) {
          ValueT value = propSpec.apply(item).get();
          if (current != -1 && (current == 0 || compare(valueAt(list, current - 1), value) <= 0)
              && (current == list.size() - 1 || compare(value, valueAt(list, current + 1)) <= 0)) {
            return current;
          }
          int result = 0;
          for (int i = 0; i < list.size(); i++) {
            if (i != current && compare(valueAt(list, i), value) <= 0) {
              result = current != -1 && i > current ? i : i + 1;
            }
          }
          return result;
        }

        private ValueT valueAt(ObservableList<ItemT> list, int index) {
          return propSpec.apply(list.get(index)).get();
        }
      };
      for (ItemT item : source) {
        listener.onItemAdded(new CollectionItemEvent<>(null, item, -1));
      }
      source.addListener(listener);
      return () -> target;
    };
  }

  private static <ValueT extends Comparable<? super ValueT>> int compare(ValueT a, ValueT b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    return a.compareTo(b);
  }

  private Transformers() {
  }
}
