/*
 * Exercises a list view whose order is kept in a property on each item. The test inserts, moves
 * and removes items through the view, checks the removal event and the backing source, and rejects
 * a move past the end without changing the order.
 */
package jetbrains.ocelot.ot.commons.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.DataloreIndexOutOfBoundsException;
import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ValueProperty;

public class ExternalIndexObservableListTest {
  private static class Item {
    private final String myName;
    /**
     * The item's position as the view sees it; the view reaches it through the accessor passed to
     * its constructor.
     */
    private final Property<ExternalIndex> myIndex = new ValueProperty<>();

    Item(String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  @Test
  public void addMoveRemove() {
    ObservableArrayList<Item> source = new ObservableArrayList<>();
    ExternalIndexObservableList<Item> list = new ExternalIndexObservableList<>(source, item -> item.myIndex);
    List<String> removed = new ArrayList<>();
    list.addListener(new CollectionAdapter<Item>() {
      @Override
      public void onItemRemoved(CollectionItemEvent<? extends Item> event) {
        removed.add(event.getOldItem() + "@" + event.getIndex());
      }
    });
    Item c = new Item("c");
    list.add(new Item("a"));
    list.add(new Item("b"));
    list.add(0, c);
    // Inserting at 2 in [c, a, b] puts d just before b.
    list.add(2, new Item("d"));
    assertEquals("[c, a, d, b]", list.toString());

    // In [c, a, d, b], c leaves index 0 and ends up at index 3, the last slot, so the second
    // argument is the item's final index.
    list.move(0, 3);
    assertEquals("[a, d, b, c]", list.toString());
    // Moving c from 3 back to 1 puts it between a and d.
    list.move(3, 1);
    assertEquals("[a, c, d, b]", list.toString());
    // A move onto the same index leaves the order as it was.
    list.move(2, 2);
    assertEquals("[a, c, d, b]", list.toString());

    removed.clear();
    // Removing through the view also removes c from the source list, and the event reports c's
    // view index, 1.
    list.remove(1);
    assertEquals("[a, d, b]", list.toString());
    assertEquals("[c@1]", removed.toString());
    assertFalse(source.contains(c));

    // the order lives in the items' indexes: a new view over the same source reads it back
    assertEquals("[a, d, b]", new ExternalIndexObservableList<>(source, item -> item.myIndex).toString());

    // With three items left, index 3 is past the end, and the failed move must leave the order
    // untouched.
    try {
      list.move(0, 3);
      fail("move past the end must fail");
    } catch (DataloreIndexOutOfBoundsException expected) {
      assertEquals("[a, d, b]", list.toString());
    }
  }
}
