/*
 * Presents an observable collection as a list ordered by an ExternalIndex property held on each
 * item, sorted through a sortBy transformation over the source. Reads and listeners go to the
 * sorted target. Additions and moves write a new ExternalIndex for the item, first rewriting
 * neighbours' indexes where needed so that the item sorts into the requested position. Additions
 * then put the item into the source, and removals take it out of the source. Every index written
 * by one change carries the same uid, which is either supplied by the caller or taken from a new
 * ChangeUid.
 */
package jetbrains.ocelot.ot.commons.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.observable.collections.CollectionListener;
import jetbrains.ocelot.base.observable.collections.DataloreIndexOutOfBoundsException;
import jetbrains.ocelot.base.observable.collections.ObservableCollection;
import jetbrains.ocelot.base.observable.collections.list.AbstractObservableList;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.observable.transform.Transformation;
import jetbrains.ocelot.base.observable.transform.Transformers;
import jetbrains.ocelot.base.registration.Registration;

public class ExternalIndexObservableList<ItemT> extends AbstractObservableList<ItemT> implements ObservableListWithMove<ItemT> {
  private static final String DEFAULT_LIST_UID = "default";

  /**
   * Builds a list whose items may hold a null index value: such an item reads as placed at its
   * position in the source list under the default uid, and change events are mapped the same way.
   */
  public static <ItemT> ExternalIndexObservableList<ItemT> nullIndexSupport(final ObservableList<ItemT> source, final Function<ItemT, Property<ExternalIndex>> index) {
    return new ExternalIndexObservableList<>(source, item -> notNull(index.apply(item), item, source));
  }

  private static <ItemT> Property<ExternalIndex> notNull(final Property<ExternalIndex> index, final ItemT item, final List<ItemT> list) {
    return new Property<ExternalIndex>() {
      @Override
      public String getPropExpr() {
        return "wrapping null " + index.getPropExpr();
      }

      @Override
      public ExternalIndex get() {
        return getIndex(index.get());
      }

      private ExternalIndex getIndex(ExternalIndex value) {
        return value == null ? getDefaultIndex() : value;
      }

      private ExternalIndex getDefaultIndex() {
        // Computed on each read from the item's current position in the list, so it follows the
        // list instead of being stored.
        return new ExternalIndex(list.indexOf(item), DEFAULT_LIST_UID);
      }

      @Override
      public Registration addHandler(EventHandler<? super PropertyChangeEvent<ExternalIndex>> handler) {
        return index.addHandler(event ->
            handler.onEvent(new PropertyChangeEvent<>(getIndex(event.getOldValue()), getIndex(event.getNewValue()))));
      }

      @Override
      public void set(ExternalIndex value) {
        index.set(value);
      }
    };

  }

  private static class ChangeUid extends BaseId {}

  private final ObservableCollection<ItemT> mySource;
  private final Function<ItemT, Property<ExternalIndex>> myIndex;
  private final Transformation<ObservableCollection<ItemT>, ObservableList<ItemT>> mySortTransformation;

  // uid for the item being added; null means a fresh one is generated
  private String myAddingUid;

  public ExternalIndexObservableList(final ObservableCollection<ItemT> source, final Function<ItemT, Property<ExternalIndex>> index) {
    myIndex = index;

    // fails if any source item has no index
    for (ItemT item : source) {
      getIndex(item);
    }

    mySource = source;
    mySortTransformation = Transformers.sortBy(index).transform(source);
  }

  @Override
  public void move(int from, int to) {
    move(from, to, new ChangeUid().getId());
  }

  void move(int from, int to, String uid) {
    if (to < 0 || to >= size()) {
      throw new DataloreIndexOutOfBoundsException("target move index " + to + " is out of bounds, list size is " + size());
    }

    if (from == to) {
      return;
    }

    // placeItem puts the item before whatever currently sits at the given position, and the moved
    // item still occupies from, so a downward move targets one past to: moving from 0 to 2 in [a,
    // b, c] places a at 3, after c, giving [b, c, a].
    int index = to;
    if (from < to) {
      index++;
    }
    placeItem(index, getTarget().get(from), uid);
  }

  void add(int index, ItemT item, String uid) {
    // The uid reaches doAdd through this field because the base class add takes no uid; finally
    // clears it so that later adds generate their own.
    myAddingUid = uid;
    try {
      add(index, item);
    } finally {
      myAddingUid = null;
    }
  }

  ItemT set(int index, ItemT item, String uid) {
    myAddingUid = uid;
    try {
      return set(index, item);
    } finally {
      myAddingUid = null;
    }
  }

  @Override
  protected void doAdd(int index, ItemT item) {
    String uid;
    if (myAddingUid == null) {
      uid = new ChangeUid().getId();
    } else {
      uid = myAddingUid;
    }
    // The index is written before the item joins the source, so it is already set when the sorted
    // view receives the item.
    placeItem(index, item, uid);
    mySource.add(item);
  }

  @Override
  protected void doRemove(int index) {
    // Maps the sorted position to its item and removes that item from the unordered source.
    mySource.remove(getTarget().get(index));
  }

  @Override
  public ItemT get(int index) {
    return getTarget().get(index);
  }

  @Override
  public int size() {
    return getTarget().size();
  }

  @Override
  public Registration addListener(final CollectionListener<? super ItemT> listener) {
    return getTarget().addListener(listener);
  }

  private void placeItem(int index, ItemT item, String uid) {
    // Position and uid together form the desired index; neighbours are adjusted first so that it
    // falls between them.
    final ExternalIndex itemIndex = new ExternalIndex(index, uid);
    updateIndexesToPaste(index, itemIndex);
    setIndex(item, itemIndex);
  }

  private ObservableList<ItemT> getTarget() {
    return mySortTransformation.getTarget();
  }

  private ExternalIndex getIndex(int index) {
    return getIndex(getTarget().get(index));
  }

  private ExternalIndex getIndex(ItemT item) {
    final Property<ExternalIndex> indexProperty = myIndex.apply(item);
    if (indexProperty == null) {
      throw new IllegalStateException("index property is null for " + item);
    }
    final ExternalIndex result = indexProperty.get();
    if (result == null) {
      throw new IllegalStateException("index is null for " + item);
    }
    return result;
  }

  private void setIndex(int index, ExternalIndex newIndex) {
    setIndex(getTarget().get(index), newIndex);
  }

  private void setIndex(ItemT item, ExternalIndex newIndex) {
    if (newIndex == null) {
      throw new IllegalStateException("new index can't be null");
    }
    final Property<ExternalIndex> indexProperty = myIndex.apply(item);
    if (indexProperty == null) {
      throw new IllegalStateException("index property is null for " + item);
    }

    indexProperty.set(newIndex);
  }

  // reassigns indexes of the neighbours that would otherwise not sort around the desired index
  private void updateIndexesToPaste(int index, ExternalIndex desired) {
    // Walks down from index-1 while the item there does not sort below the current bound, giving
    // it (position, uid) and tightening the bound. Then walks up from index while the item there
    // does not sort above the bound, giving it (position+1, uid). Example: index 3 with collisions
    // at 1 and 2 below and at 3 and 4 above yields (1,uid) and (2,uid) for the lower items and
    // (4,uid) and (5,uid) for the upper ones, which shift up one place to leave room.
    String uid = desired.getUid();
    final List<ExternalIndex> lowerIndexUpdate = new ArrayList<>();
    ExternalIndex cur = desired;
    for (int lowerPos = index - 1; lowerPos >= 0 && getIndex(lowerPos).compareTo(cur) >= 0; lowerPos--) {
      final ExternalIndex lowerNewIndex = new ExternalIndex(lowerPos, uid);
      lowerIndexUpdate.add(lowerNewIndex);
      cur = lowerNewIndex;
    }
    // Reversed so the lower updates are applied from the lowest position upward.
    Collections.reverse(lowerIndexUpdate);

    final List<ExternalIndex> upperIndexUpdate = new ArrayList<>();
    cur = desired;
    for (int upperPos = index; upperPos < getTarget().size() && getIndex(upperPos).compareTo(cur) <= 0; upperPos++) {
      final ExternalIndex upperNewIndex = new ExternalIndex(upperPos + 1, uid);
      upperIndexUpdate.add(upperNewIndex);
      cur = upperNewIndex;
    }
    // Reversed so the upper updates are applied from the highest position downward, matching the
    // countdown of curUpdateIndex below.
    Collections.reverse(upperIndexUpdate);

    // With two lower updates and index 3, this starts at 1 and writes positions 1 and then 2.
    int curUpdateIndex = index - lowerIndexUpdate.size();
    for (ExternalIndex lowerUpdateItem : lowerIndexUpdate) {
      setIndex(curUpdateIndex++, lowerUpdateItem);
    }

    // With two upper updates and index 3, this starts at 4 and writes positions 4 and then 3.
    curUpdateIndex = index + upperIndexUpdate.size() - 1;

    for (ExternalIndex upperUpdateItem : upperIndexUpdate) {
      setIndex(curUpdateIndex--, upperUpdateItem);
    }
  }

}
