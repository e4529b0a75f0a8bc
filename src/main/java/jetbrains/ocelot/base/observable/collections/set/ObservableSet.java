package jetbrains.ocelot.base.observable.collections.set;

import java.util.Set;

import jetbrains.ocelot.base.observable.collections.ObservableCollection;

public interface ObservableSet<ItemT> extends Set<ItemT>, ObservableCollection<ItemT> {
}
