/*
 * Listens to the entity context's root-entity collection and to its entity events, turns each
 * event into an Operation on the EntityContext, and passes it to the subclass through
 * operationHappened. Each conversion is wrapped in a supplier, so the operation is built only when
 * the notification supplier returns true at the moment of the event. Node events inside a model
 * blob are dispatched to one shared private ModelOperationsTracker, which holds a single
 * Operation<Model> between the dispatch and its retrieval. dispose removes both listener
 * registrations made by the constructor.
 */
package jetbrains.ocelot.ot.model.ot.command;

import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.event.EntityChildAddedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityChildRemovedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityContextAdapter;
import jetbrains.ocelot.ot.model.entity.event.EntityModelBlobChangedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityMovedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityNodeEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityPropertyChangedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityReferenceAddedEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityReferenceRemovedEvent;
import jetbrains.ocelot.ot.model.entity.ot.EntityAssemblyOperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.OperationConverter;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetReferenceOperation;
import jetbrains.ocelot.ot.model.entity.ot.modelBlob.ChangeModelBlobOperation;
import jetbrains.ocelot.ot.model.entity.ot.move.MoveOperation;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.ot.ModelOperationsTracker;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.set.AddToSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.RemoveFromSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

public abstract class EntityContextOperationsTracker implements Disposable {

  /**
   * One instance serves every node event; this works because each dispatch stores one operation,
   * and that operation is read and cleared immediately after.
   */
  private final MyModelOperationTracker myModelOperationTracker = new MyModelOperationTracker();

  private final Registration myRootListenerRegistration;
  private final Registration myEntityListenerRegistration;
  private final Supplier<Boolean> myNotificationSupplier;

  /**
   * Default gate used by the protected constructor, so every event is reported.
   */
  private static final Supplier<Boolean> TRUE = () -> true;

  protected EntityContextOperationsTracker(EntityContext entityContext) {
    this(entityContext, TRUE);
  }

  /**
   * The supplier is queried once per event. While it returns false, events pass through without
   * any operation being built and without the model tracker being touched.
   */
  EntityContextOperationsTracker(EntityContext entityContext, Supplier<Boolean> notificationSupplier) {
    myNotificationSupplier = notificationSupplier;
    myRootListenerRegistration = entityContext.getRootEntities().addListener(new CollectionAdapter<Entity>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends Entity> event) {
        notifyAboutOperation(() -> OperationBuilder.buildRootOperation(event.getNewItem()));
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends Entity> event) {
        notifyAboutOperation(() -> OperationBuilder.destroyRootOperation(event.getOldItem()));
      }
    });

    myEntityListenerRegistration = entityContext.addEntityListener(new EntityContextAdapter() {
      @Override
      public void onChildAdded(EntityChildAddedEvent e) {
        // The child's operation is built relative to the child and role, then converted into a
        // context-level operation addressed at the parent entity.
        notifyAboutOperation(() -> OperationConverter.toContextOperation(e.getEntity(), OperationBuilder.buildOperation(e.getChild(), e.getChildRole())));
      }

      @Override
      public void onChildRemoved(EntityChildRemovedEvent e) {
        notifyAboutOperation(() -> OperationConverter.toContextOperation(e.getEntity(), OperationBuilder.destroyOperation(e.getChild(), e.getChildRole())));
      }

      @Override
      public void onChildMoved(EntityMovedEvent e) {
        notifyAboutOperation(() -> MoveOperation.buildOperation(e.getEntity(), e.getOldParent()));
      }

      @Override
      public void onPropertyChanged(EntityPropertyChangedEvent e) {
        notifyAboutOperation(() -> OperationConverter.toContextOperation(e.getEntity(), new SetPropertyOperation(e.getPropertyId(), new SetValueOperation<>(e.getOldValue(), e.getNewValue()))));
      }

      @Override
      public void onReferenceAdded(EntityReferenceAddedEvent e) {
        notifyAboutOperation(() -> {
          // The role's single/multiple flag is carried into the set operation together with the
          // added reference value.
          AddToSetOperation<EntityReference> addOperation = new AddToSetOperation<>(e.getValue(), e.getReferenceId().isSingleRole());
          return OperationConverter.toContextOperation(e.getEntity(), new SetReferenceOperation(e.getReferenceId(), addOperation));
        });
      }

      @Override
      public void onReferenceRemoved(EntityReferenceRemovedEvent e) {
        notifyAboutOperation(() -> {
          RemoveFromSetOperation<EntityReference> removeOperation = new RemoveFromSetOperation<>(e.getValue(), e.getReferenceId().isSingleRole());
          return OperationConverter.toContextOperation(e.getEntity(), new SetReferenceOperation(e.getReferenceId(), removeOperation));
        });
      }

      @Override
      public void onModelBlobChanged(EntityModelBlobChangedEvent e) {
        // A blob change is reported as up to two operations, teardown before assembly: the
        // inverted assembly of the old model, then the assembly of the new one. A null old model
        // skips the teardown and a null new model skips the assembly, so a replacement triggers
        // two operationHappened calls.
        if (e.getOldModel() != null) {
          notifyAboutOperation(() -> OperationConverter.toContextOperation(e.getEntity(), EntityAssemblyOperationBuilder.createModelAssemblyOperation(e.getModelBlobId(), e.getOldModel()).invert()));
        }
        if (e.getNewModel() != null) {
          notifyAboutOperation(() -> OperationConverter.toContextOperation(e.getEntity(), EntityAssemblyOperationBuilder.createModelAssemblyOperation(e.getModelBlobId(), e.getNewModel())));
        }
      }

      @Override
      public void onNodeEvent(EntityNodeEvent e) {
        notifyAboutOperation(() -> {
          // Dispatch runs inside the supplier, so it happens only when notifications are on. It
          // fills the tracker's slot, and getOperation empties it again before the next event.
          e.getNodeEvent().dispatch(myModelOperationTracker);
          Operation<Model> operation = myModelOperationTracker.getOperation();
          return OperationConverter.toContextOperation(e.getEntity(), new ChangeModelBlobOperation(e.getModelBlobId(), operation));
        });
      }
    });
  }

  /**
   * The operation supplier is only invoked after the gate passes, so suppressed events cost
   * nothing and have no side effects.
   */
  private void notifyAboutOperation(Supplier<Operation<EntityContext>> operationSupplier) {
    if (myNotificationSupplier.get()) {
      operationHappened(operationSupplier.get());
    }
  }

  /**
   * Called synchronously from inside the listener callbacks, once for each reported operation.
   */
  protected abstract void operationHappened(Operation<EntityContext> operation);

  @Override
  public void dispose() {
    myRootListenerRegistration.remove();
    myEntityListenerRegistration.remove();
  }

  /**
   * Single-slot buffer that turns the callback-style ModelOperationsTracker into a value that can
   * be read after dispatch.
   */
  private static class MyModelOperationTracker extends ModelOperationsTracker {
    private Operation<Model> myCurrentOperation;

    @Override
    public void operationHappened(Operation<Model> operation) {
      // A second operation arriving before getOperation has cleared the slot throws, so each node
      // event must yield at most one model operation.
      if (myCurrentOperation != null) {
        throw new IllegalStateException();
      }
      myCurrentOperation = operation;
    }

    private Operation<Model> getOperation() {
      // Read-and-clear, so the next dispatch starts with an empty slot.
      Operation<Model> op = myCurrentOperation;
      myCurrentOperation = null;
      return op;
    }
  }
}
