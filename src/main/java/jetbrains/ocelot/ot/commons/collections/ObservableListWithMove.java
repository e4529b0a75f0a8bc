package jetbrains.ocelot.ot.commons.collections;

import jetbrains.ocelot.base.observable.collections.list.ObservableList;

/**
 * A list that can move an item from one position to another in a single step.
 */
public interface ObservableListWithMove<ItemT> extends ObservableList<ItemT> {
  void move(int from, int to);
}
