/*
 * Holds a single selected item as one SelectionOperation in a property, with null meaning nothing
 * is selected. getSelected exposes the operation's entity as a readable property that is null
 * after clear. select ignores null, so clearing always goes through clear.
 */
package jetbrains.datalore.platform.services.util.selection;

import jetbrains.ocelot.base.observable.property.Properties;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.ValueProperty;

public class ItemSelection<TypeT> implements ListSelection<TypeT, ReadableProperty<TypeT>> {

  private Property<SelectionOperation<TypeT>> myOperation = new ValueProperty<>();

  @Override
  public void select(TypeT entity) {
    if (entity == null) return;
    myOperation.set(new SelectionOperation<>(entity));
  }

  @Override
  public void clear() {
    myOperation.set(null);
  }

  @Override
  public ReadableProperty<TypeT> getSelected() {
    return Properties.map(myOperation, op -> {
      if (op == null) return null;
      return op.getEntity();
    });
  }
}
