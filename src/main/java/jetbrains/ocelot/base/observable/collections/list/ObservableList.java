package jetbrains.ocelot.base.observable.collections.list;

import java.util.List;

import jetbrains.ocelot.base.observable.collections.ObservableCollection;

public interface ObservableList<ItemT> extends List<ItemT>, ObservableCollection<ItemT> {
}
