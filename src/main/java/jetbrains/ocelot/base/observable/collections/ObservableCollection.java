package jetbrains.ocelot.base.observable.collections;

import java.util.Collection;

import jetbrains.ocelot.base.registration.Registration;

public interface ObservableCollection<ItemT> extends Collection<ItemT> {
  Registration addListener(CollectionListener<? super ItemT> listener);
}
