/*
 * A minimal selection contract: items can be selected and the selection cleared, and the selected
 * state is exposed as type SelectedT. moveTo steps a property's value by delta through a sibling
 * list.
 */
package jetbrains.datalore.platform.services.util.selection;

import java.util.List;

import jetbrains.ocelot.base.observable.property.Property;

public interface ListSelection<ItemT, SelectedT> {
  static <TypeT> boolean moveTo(Property<TypeT> current, List<TypeT> siblings, int delta) {
    // A null value moves to the first sibling; a step past either end leaves the property
    // unchanged and returns false; a value not in the list throws.
    return BaseSelectionController.moveTo(current.get(), siblings, delta, current::set);
  }

  void select(ItemT view);

  void clear();

  SelectedT getSelected();
}
