/*
 * Collects client options and builds a Client either from a memento or from an entity context; the
 * two are mutually exclusive and each can be set only once. build takes the memento path when a
 * memento is set, otherwise it uses the given or a fresh context and marks the client as having no
 * model. Both paths construct the Client with the shared flags and merger and call init before
 * returning it. A memento that reports itself empty is treated like no model. Otherwise its model
 * becomes the context, and the memento is restored only after init.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.ot.merger.AccumulatorBasedMerger;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ClientBuilder {
  private static OperationsMerger defaultMerger() {
    return new AccumulatorBasedMerger();
  }

  // Defaults: verbose logging and partial loading are off, and the add/remove validator is on
  // unless a setter changes them.
  private boolean myVerboseLog = false;
  private boolean myPartialLoadingEnabled = false;
  private boolean myAddRemoveValidatorEnabled = true;
  private OperationsMerger myOperationsMerger;
  private Memento myMemento;
  private EntityContext myEntityContext;

  public Client build() {
    if (myMemento != null) {
      return fromMemento();
    }
    // Even a caller-supplied context goes through withEmptyModel, so noModel is true whenever no
    // memento is used.
    return withEmptyModel(myEntityContext == null ? new EntityContext() : myEntityContext);
  }

  private Client withEmptyModel(EntityContext context) {
    return build(context, true);
  }

  private Client fromMemento() {
    boolean noModel = myMemento.isEmpty();
    EntityContext entityContext = noModel ? new EntityContext() : myMemento.getModel();
    Client client = build(entityContext, noModel);
    if (!noModel) {
      // Restore runs after build, so it acts on an already initialised client.
      client.restore(myMemento);
    }
    return client;
  }

  private Client build(EntityContext context, boolean noModel) {
    // The default merger is written back into the field, so later builds from this builder reuse
    // the same merger instance.
    if (myOperationsMerger == null) {
      myOperationsMerger = defaultMerger();
    }
    Client client = new Client(context, myOperationsMerger, myPartialLoadingEnabled, noModel, myVerboseLog, myAddRemoveValidatorEnabled);
    client.init();
    return client;
  }

  public ClientBuilder setEntityContext(EntityContext context) {
    if (myMemento != null) {
      throw new IllegalStateException("Either memento or entity context should be used to configure client");
    }
    if (myEntityContext != null) {
      throw new IllegalStateException("EntityContext is already set");
    }
    myEntityContext = context;
    return this;
  }

  public ClientBuilder setMemento(Memento memento) {
    if (myEntityContext != null) {
      throw new IllegalStateException("Either memento or entity context should be used to configure client");
    }
    if (myMemento != null) {
      throw new IllegalStateException("Memento is already set");
    }
    myMemento = memento;
    return this;
  }

  public ClientBuilder setPartialLoadingEnabled(boolean partialLoadingEnabled) {
    myPartialLoadingEnabled = partialLoadingEnabled;
    return this;
  }

  public ClientBuilder setVerboseLog(boolean verboseLog) {
    myVerboseLog = verboseLog;
    return this;
  }

  public ClientBuilder setOperationsMerger(OperationsMerger operationsMerger) {
    myOperationsMerger = operationsMerger;
    return this;
  }

  public ClientBuilder setAddRemoveValidatorEnabled(boolean addRemoveValidatorEnabled) {
    myAddRemoveValidatorEnabled = addRemoveValidatorEnabled;
    return this;
  }
}
