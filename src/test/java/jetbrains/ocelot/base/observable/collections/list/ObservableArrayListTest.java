/*
 * Records the events an observable array list fires for add, insert, set and remove, through one
 * listener that handles sets and one that handles only adds and removes. It then checks that
 * removing one registration silences only that listener.
 */
package jetbrains.ocelot.base.observable.collections.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.registration.Registration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ObservableArrayListTest {
  @Test
  public void addSetAndRemoveEvents() {
    ObservableList<String> list = new ObservableArrayList<>();
    List<String> events = new ArrayList<>();
    List<String> split = new ArrayList<>();
    Registration reg = list.addListener(new CollectionAdapter<String>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends String> e) {
        events.add("add " + e.getIndex() + " " + e.getNewItem());
      }

      @Override
      public void onItemSet(CollectionItemEvent<? extends String> e) {
        events.add("set " + e.getIndex() + " " + e.getOldItem() + ">" + e.getNewItem());
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends String> e) {
        events.add("remove " + e.getIndex() + " " + e.getOldItem());
      }
    });
    // An adapter that does not override onItemSet hears a set as a remove and an add.
    list.addListener(new CollectionAdapter<String>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends String> e) {
        split.add("+" + e.getNewItem());
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends String> e) {
        split.add("-" + e.getOldItem());
      }
    });

    list.addAll(Arrays.asList("a", "c"));
    list.add(1, "b");
    // After b is inserted at 1 the list is [a, b, c], so index 2 holds c and the event reads "set
    // 2 c>d"; the second listener hears -c and then +d.
    list.set(2, "d");
    // Removing by value reports the index the item held, here 0 for a.
    list.remove("a");
    // After a is removed the list is [b, d], so d goes from index 1.
    list.removeIf("d"::equals);

    assertEquals(Arrays.asList("b"), list);
    assertEquals(Arrays.asList("add 0 a", "add 1 c", "add 1 b", "set 2 c>d", "remove 0 a", "remove 1 d"), events);
    assertEquals(Arrays.asList("+a", "+c", "+b", "-c", "+d", "-a", "-d"), split);

    // Only the first listener is removed, so clear still reaches the second: events stays at 6
    // while split gains -b.
    reg.remove();
    list.clear();
    assertEquals(6, events.size());
    assertEquals("-b", split.get(split.size() - 1));
  }
}
