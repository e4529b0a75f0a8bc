/*
 * Keeps one entity's data in id-sorted maps and turns each change into an event for its context,
 * which it reaches through the EntitySet that currently holds it. Reference and child sets are
 * created on first lookup and never dropped, so the id getters filter out the empty ones. A stored
 * model gets a listener, kept in a side map so that replacing or clearing the blob unhooks it, and
 * the model's node changes are forwarded as entity events. Changes made while the entity is
 * detached fire nothing.
 */
package jetbrains.ocelot.ot.model.entity;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jetbrains.ocelot.base.composite.HasParent;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.CollectionListener;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.event.EntityContextAdapter;
import jetbrains.ocelot.ot.model.entity.event.EntityModelBlobChangedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityNodeEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityPropertyChangedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityReferenceAddedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityReferenceRemovedEvent;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.event.ModelAdapter;
import jetbrains.ocelot.ot.model.node.event.NodeEvent;

/**
 * A node of an entity tree: string properties, reference sets, node-model blobs and child sets,
 * each keyed by its id and kept in id order. A null property or model and an empty set count as
 * absent, so they are not listed among the ids. Changes are reported to the context the entity is
 * attached to, if any.
 */
public class Entity implements HasParent<Entity> {
  /**
   * Orders ids by their id string alone, so two id objects with the same string share one map key.
   */
  private static final Comparator<BaseId> ID_ORDER = Comparator.comparing(BaseId::getId);
  /**
   * Orders references by root id string, then entity id string; ReferenceSet uses it for both
   * order and membership.
   */
  private static final Comparator<EntityReference> REF_ORDER =
      Comparator.comparing((EntityReference r) -> r.getRootId().getId()).thenComparing(r -> r.getEntityId().getId());

  private final EntityId myId;
  private final EntityConceptId myConceptId;
  /**
   * Set by EntitySet when the entity is inserted into or removed from a set; parent, role and
   * context are all derived from it.
   */
  private EntitySet myContainer;
  private final Map<EntityPropertyId, String> myProperties = new TreeMap<>(ID_ORDER);
  private final Map<EntityReferenceId, ReferenceSet> myReferences = new TreeMap<>(ID_ORDER);
  private final Map<EntityModelBlobId, Model> myModels = new TreeMap<>(ID_ORDER);
  /**
   * Listener registration for each stored model, keyed like myModels and removed when that blob is
   * replaced or cleared.
   */
  private final Map<EntityModelBlobId, Registration> myModelRegistrations = new HashMap<>();
  private final Map<EntityChildId, EntitySet> myChildren = new TreeMap<>(ID_ORDER);

  public Entity(EntityConceptId conceptId) {
    this(conceptId, new EntityId());
  }

  public Entity(EntityConceptId conceptId, EntityId id) {
    myConceptId = conceptId;
    myId = id;
  }

  public EntityId getId() {
    return myId;
  }

  public EntityConceptId getConceptId() {
    return myConceptId;
  }

  EntitySet getContainer() {
    return myContainer;
  }

  void setContainer(EntitySet container) {
    myContainer = container;
  }

  @Override
  public Entity getParent() {
    // The root set of a context has no owner, so a root reports a null parent as well.
    return myContainer == null ? null : myContainer.getOwner();
  }

  /**
   * The role under the parent; null for a root or a detached entity.
   */
  public EntityChildId getRole() {
    return myContainer == null ? null : myContainer.getRole();
  }

  public EntityContext getEntityContext() {
    // Resolved through the container on each call, so an entity that moves to another tree reports
    // to the new context.
    return myContainer == null ? null : myContainer.getContext();
  }

  public Set<EntityPropertyId> getPropertyIds() {
    // Live key view; null values are never stored, so every listed key has a value.
    return myProperties.keySet();
  }

  public String get(EntityPropertyId id) {
    return myProperties.get(id);
  }

  public void set(EntityPropertyId id, String value) {
    // A null value removes the entry, and either branch yields the previous value. Example: set(p,
    // "a") on an absent p gives old null and fires null to "a"; repeating the call gives old "a"
    // and fires nothing.
    String old = value == null ? myProperties.remove(id) : myProperties.put(id, value);
    if (!Objects.equals(old, value)) {
      fire(l -> l.onPropertyChanged(new EntityPropertyChangedEvent(this, id, old, value)));
    }
  }

  public Set<EntityReferenceId> getReferenceIds() {
    // get(EntityReferenceId) leaves empty sets behind, so only roles that hold targets are listed.
    return nonEmptyKeys(myReferences);
  }

  public ObservableSet<EntityReference> get(EntityReferenceId id) {
    // Returns the same live set on every call and creates it empty on first use; changing that set
    // fires events.
    return myReferences.computeIfAbsent(id, ReferenceSet::new);
  }

  public Set<EntityModelBlobId> getModelBlobIds() {
    return myModels.keySet();
  }

  public Model get(EntityModelBlobId id) {
    return myModels.get(id);
  }

  public void set(EntityModelBlobId id, Model model) {
    Model old = model == null ? myModels.remove(id) : myModels.put(id, model);
    // Identity check: storing the same Model instance again does nothing and fires no event, even
    // if its content changed.
    if (old == model) return;
    // The old model's listener is removed before a new one is added, so a replaced model stops
    // reporting into this entity.
    Registration reg = myModelRegistrations.remove(id);
    if (reg != null) {
      reg.remove();
    }
    if (model != null) {
      myModelRegistrations.put(id, model.addListener(new ModelAdapter() {
        @Override
        protected void onNodeFeatureChanged(NodeEvent event) {
          fire(l -> l.onNodeEvent(new EntityNodeEvent(Entity.this, id, event)));
        }
      }));
    }
    // Fired after the maps and listeners are updated; old is null for a new blob and model is null
    // for a cleared one.
    fire(l -> l.onModelBlobChanged(new EntityModelBlobChangedEvent(this, id, old, model)));
  }

  public Set<EntityChildId> getChildIds() {
    return nonEmptyKeys(myChildren);
  }

  public EntitySet get(EntityChildId id) {
    // Creates the child set on first lookup, with this entity as its owner.
    return myChildren.computeIfAbsent(id, role -> new EntitySet(this, role));
  }

  private static <K, V extends Set<?>> Set<K> nonEmptyKeys(Map<K, V> map) {
    // The cast holds because each map passed in is keyed by a BaseId subtype; the result is a
    // fresh sorted copy, not a live view.
    Set<K> result = new TreeSet<>((Comparator<? super K>) ID_ORDER);
    map.forEach((k, v) -> {
      if (!v.isEmpty()) result.add(k);
    });
    return result;
  }

  private void fire(Consumer<EntityContextAdapter> caller) {
    // Null while detached, and the change is then not reported anywhere.
    EntityContext context = getEntityContext();
    if (context != null) {
      context.fire(caller);
    }
  }

  @Override
  public String toString() {
    return "Entity(" + myId + ", " + myConceptId + ")";
  }

  /**
   * The targets of one reference role; a single role holds at most one.
   */
  private class ReferenceSet extends AbstractSet<EntityReference> implements ObservableSet<EntityReference> {
    private final EntityReferenceId myRefId;
    private final TreeSet<EntityReference> myItems = new TreeSet<>(REF_ORDER);
    private final Listeners<CollectionListener<? super EntityReference>> myListeners = new Listeners<>();

    ReferenceSet(EntityReferenceId refId) {
      myRefId = refId;
    }

    @Override
    public Iterator<EntityReference> iterator() {
      // Iterates over a snapshot, so the set may change during iteration, including through remove
      // here.
      final Iterator<EntityReference> it = new TreeSet<>(myItems).iterator();
      return new Iterator<EntityReference>() {
        private EntityReference myLast;

        @Override
        public boolean hasNext() {
          return it.hasNext();
        }

        @Override
        public EntityReference next() {
          return myLast = it.next();
        }

        @Override
        public void remove() {
          // Goes through the outer remove, so set listeners and the context hear about it; before
          // the first next() myLast is null and nothing is removed.
          ReferenceSet.this.remove(myLast);
        }
      };
    }

    @Override
    public int size() {
      return myItems.size();
    }

    @Override
    public boolean contains(Object o) {
      // Membership is decided by REF_ORDER, that is, by the two id strings.
      return o instanceof EntityReference && myItems.contains(o);
    }

    @Override
    public boolean add(EntityReference ref) {
      if (myItems.contains(ref)) return false;
      // A single role that already holds a different target throws instead of replacing it, so the
      // old target must be removed first.
      if (myRefId.isSingleRole() && !myItems.isEmpty()) {
        throw new IllegalStateException("Add into not empty single reference " + myRefId);
      }
      myItems.add(ref);
      // The index is taken after insertion: with targets sorted as r1, r3, adding r2 gives a
      // headSet of size 1, so index 1.
      CollectionItemEvent<EntityReference> event = new CollectionItemEvent<>(null, ref, myItems.headSet(ref).size());
      myListeners.fire(l -> l.onItemAdded(event));
      fire(l -> l.onReferenceAdded(new EntityReferenceAddedEvent(Entity.this, myRefId, ref)));
      return true;
    }

    @Override
    public boolean remove(Object o) {
      if (!contains(o)) return false;
      EntityReference ref = (EntityReference) o;
      // The index is computed before removal, while ref is still in the set.
      CollectionItemEvent<EntityReference> event = new CollectionItemEvent<>(ref, null, myItems.headSet(ref).size());
      myItems.remove(ref);
      // Set listeners hear of the removal first, then the context.
      myListeners.fire(l -> l.onItemRemoved(event));
      fire(l -> l.onReferenceRemoved(new EntityReferenceRemovedEvent(Entity.this, myRefId, ref)));
      return true;
    }

    @Override
    public Registration addListener(CollectionListener<? super EntityReference> listener) {
      return myListeners.add(listener);
    }
  }
}
