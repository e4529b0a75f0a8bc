/*
 * Checks the list-selection helpers. A controller over five fixed siblings writes its choices into
 * an observable list. ListSelection.moveTo shifts a property along a list, and ItemSelection holds
 * a single observable item.
 */
package jetbrains.datalore.platform.services.util.selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.ValueProperty;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SelectionTest {
  private final List<String> mySiblings = Arrays.asList("a", "b", "c", "d", "e");
  private final ObservableArrayList<String> mySelected = new ObservableArrayList<>();
  private final BaseSelectionController<String> myController = new BaseSelectionController<>(mySiblings, mySelected);

  @Test
  public void selectionOverAList() {
    myController.select("b");
    assertSelected("b");
    myController.selectMore("d");
    assertSelected("b", "d");
    // Calling selectMore on an item that is already selected removes it.
    myController.selectMore("b");
    assertSelected("d");

    myController.select("b");
    // selectUntil selects every sibling from the anchor set by select up to the given item, both
    // ends included.
    myController.selectUntil("d");
    assertSelected("b", "c", "d");
    // The anchor stays at b, so a second range replaces the first.
    myController.selectUntil("a");
    assertSelected("a", "b");

    myController.select("e");
    // With the last sibling selected there is no next item, and one step back gives "d".
    assertFalse(myController.hasNext(1));
    assertEquals("d", myController.getNext(-1));
    myController.dispose();
    // dispose clears the selection, and with nothing selected a step forward gives the first
    // sibling.
    assertSelected();
    assertEquals("a", myController.getNext(1));
    // selectAll adds every sibling without recording it; the next select drops them again.
    myController.selectAll();
    assertSelected("a", "b", "c", "d", "e");
    myController.select("c");
    assertSelected("c");
  }

  @Test
  public void moveAndItemSelection() {
    Property<String> current = new ValueProperty<>();
    // With no current value, a step of -1 lands on the first item, and a step of 2 from "a" moves
    // to "c".
    assertTrue(ListSelection.moveTo(current, mySiblings, -1));
    assertEquals("a", current.get());
    assertTrue(ListSelection.moveTo(current, mySiblings, 2));
    assertEquals("c", current.get());
    current.set("e");
    // From the last item a step of 1 would pass the end, so moveTo returns false and keeps "e".
    assertFalse(ListSelection.moveTo(current, mySiblings, 1));
    assertEquals("e", current.get());

    ItemSelection<String> selection = new ItemSelection<>();
    ReadableProperty<String> selected = selection.getSelected();
    List<String> seen = new ArrayList<>();
    selected.addHandler(e -> seen.add(e.getNewValue()));
    selection.select("b");
    // Selecting null changes nothing and fires no event, so only the later clear produces the null
    // in seen.
    selection.select(null);
    assertEquals("b", selected.get());
    selection.clear();
    assertNull(selected.get());
    assertEquals(Arrays.asList("b", null), seen);
  }

  /**
   * The set comparison ignores order, and the size check catches duplicates that the set would
   * hide.
   */
  private void assertSelected(String... items) {
    assertEquals(new HashSet<>(Arrays.asList(items)), new HashSet<>(mySelected));
    assertEquals(items.length, mySelected.size());
  }
}
