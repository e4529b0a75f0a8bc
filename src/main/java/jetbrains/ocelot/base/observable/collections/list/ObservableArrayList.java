package jetbrains.ocelot.base.observable.collections.list;

import java.util.ArrayList;
import java.util.List;

public class ObservableArrayList<ItemT> extends AbstractObservableList<ItemT> {
  private final List<ItemT> myItems = new ArrayList<>();

  @Override
  public ItemT get(int index) {
    return myItems.get(index);
  }

  @Override
  public int size() {
    return myItems.size();
  }

  @Override
  protected void doAdd(int index, ItemT item) {
    myItems.add(index, item);
  }

  @Override
  protected void doSet(int index, ItemT item) {
    myItems.set(index, item);
  }

  @Override
  protected void doRemove(int index) {
    myItems.remove(index);
  }
}
