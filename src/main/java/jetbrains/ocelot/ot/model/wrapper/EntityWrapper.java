package jetbrains.ocelot.ot.model.wrapper;

import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntitySet;

/**
 * Typed view of one entity: properties, child sets and single children read and edit the entity,
 * and changes of the entity reach the view. The context keeps one wrapper per entity.
 */
public abstract class EntityWrapper<ParentT extends EntityWrapper<?>> {
  private final WrapperContext myContext;
  private final Entity myEntity;
  /**
   * One property object per id, so propertyChanged reaches the object callers were handed.
   */
  private final Map<EntityPropertyId, StoredProperty<?>> myProperties = new HashMap<>();

  /**
   * Wraps a new entity of the concept, outside the model until it is added somewhere.
   */
  protected EntityWrapper(WrapperContext ctx, EntityConceptId conceptId) {
    this(ctx, new Entity(conceptId));
  }

  protected EntityWrapper(WrapperContext ctx, Entity entity) {
    myContext = ctx;
    myEntity = entity;
    // The wrapper registers itself while still being constructed, before subclass fields are set.
    ctx.register(entity, this);
  }

  public EntityId getId() {
    return myEntity.getId();
  }

  public Entity getEntity() {
    return myEntity;
  }

  public WrapperContext getContext() {
    return myContext;
  }

  /**
   * One property object per id; a value equal to the persister's default is stored as absent.
   */
  @SuppressWarnings("unchecked")
  protected <T> Property<T> getProperty(EntityPropertyId id, Persister<T> persister) {
    // The persister given first for an id is kept. Later calls with the same id get that same
    // object.
    return (Property<T>) myProperties.computeIfAbsent(id,
        key -> new StoredProperty<>(id, persister, () -> myEntity.get(id), value -> myEntity.set(id, value)));
  }

  protected <T extends EntityWrapper<?>> ObservableSet<T> getChildren(EntityChildId id) {
    // A new view on each call, over the entity's live child set.
    return new WrapperSet<>(myContext, myEntity.get(id));
  }

  /**
   * The child of a single role, null when there is none; setting a child replaces the old one, and
   * a replacement is told as a removal and an addition.
   */
  protected <T extends EntityWrapper<?>> Property<T> getChild(final EntityChildId id) {
    // The set is fetched once, and the property reads and writes it live.
    final EntitySet children = myEntity.get(id);
    return new Property<T>() {
      @Override
      public String getPropExpr() {
        return "child(" + id + ")";
      }

      @Override
      public T get() {
        // With several children present, this gives whichever one the set iterates first.
        return children.isEmpty() ? null : myContext.getWrapperFor(children.iterator().next());
      }

      @Override
      public void set(T value) {
        // Setting the current child again does nothing, so no events fire.
        if (value != null && children.contains(value.getEntity())) {
          return;
        }
        // Cleared first so the role holds at most one child. Handlers see the removal before the
        // addition.
        children.clear();
        if (value != null) {
          // Registered so getWrapperFor gives back this same wrapper for the entity.
          myContext.register(value.getEntity(), value);
          children.add(value.getEntity());
        }
      }

      @Override
      public Registration addHandler(final EventHandler<? super PropertyChangeEvent<T>> handler) {
        return children.addListener(new CollectionAdapter<Entity>() {
          @Override
          public void onItemAdded(CollectionItemEvent<? extends Entity> event) {
            // Each event carries one side only. A replacement arrives as (old, null) and then
            // (null, new).
            handler.onEvent(new PropertyChangeEvent<>(null, myContext.getWrapperFor(event.getNewItem())));
          }

          @Override
          public void onItemRemoved(CollectionItemEvent<? extends Entity> event) {
            handler.onEvent(new PropertyChangeEvent<>(myContext.getWrapperFor(event.getOldItem()), null));
          }
        });
      }
    };
  }

  /**
   * Values come in their stored text form. An id that has no property object yet is ignored.
   */
  void propertyChanged(EntityPropertyId id, String oldValue, String newValue) {
    StoredProperty<?> property = myProperties.get(id);
    if (property != null) {
      property.changed(oldValue, newValue);
    }
  }
}
