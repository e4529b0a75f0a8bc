/*
 * Iteration, size and membership come from the entity set, with each entity wrapped through the
 * context on the way out. add registers the given wrapper for its entity before adding the entity.
 * Listeners get entity events mapped to wrappers through the same mapper that child lists use.
 */
package jetbrains.ocelot.ot.model.wrapper;

import java.util.AbstractSet;
import java.util.Iterator;

import jetbrains.ocelot.base.observable.collections.CollectionListener;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntitySet;

/**
 * A live view of an entity set as the wrappers of its entities; edits go to the entity set.
 */
final class WrapperSet<WrapperT extends EntityWrapper<?>> extends AbstractSet<WrapperT> implements ObservableSet<WrapperT> {
  private final WrapperContext myContext;
  private final EntitySet myEntities;

  WrapperSet(WrapperContext context, EntitySet entities) {
    myContext = context;
    myEntities = entities;
  }

  @Override
  public Iterator<WrapperT> iterator() {
    final Iterator<Entity> it = myEntities.iterator();
    return new Iterator<WrapperT>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public WrapperT next() {
        return myContext.getWrapperFor(it.next());
      }

      @Override
      public void remove() {
        it.remove();
      }
    };
  }

  @Override
  public int size() {
    return myEntities.size();
  }

  @Override
  public boolean contains(Object o) {
    // Membership is by entity, so any wrapper of a contained entity counts, and objects of other
    // types give false rather than throwing.
    return o instanceof EntityWrapper && myEntities.contains(((EntityWrapper<?>) o).getEntity());
  }

  @Override
  public boolean add(WrapperT wrapper) {
    myContext.register(wrapper.getEntity(), wrapper);
    return myEntities.add(wrapper.getEntity());
  }

  @Override
  public boolean remove(Object o) {
    // The contains check guards the cast, so removing an object of another type returns false.
    return contains(o) && myEntities.remove(((EntityWrapper<?>) o).getEntity());
  }

  @Override
  public Registration addListener(CollectionListener<? super WrapperT> listener) {
    return myEntities.addListener(WrapperList.<Entity, WrapperT>mapped(listener, myContext::getWrapperFor));
  }
}
