package jetbrains.ocelot.ot.model.protocol.server.history;

import java.util.Collection;
import java.util.List;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.server.TimeSupplier;

/**
 * The store behind a server: each root and the history of the operations that made it. A root's
 * versions run from the first one whose history is kept to the current one; each accepted
 * operation adds one. It is called on the server's thread.
 */
public interface OtPersistentDataProvider {
  void start();

  void close();

  void kill();

  /**
   * Completes when what was added so far is stored.
   */
  Async<Void> flush();

  TimeSupplier getTimeSupplier();

  /**
   * The handler is told the roots whose unload has finished.
   */
  Registration addUnloadHandler(Consumer<Collection<EntityId>> handler);

  /**
   * The stored root, or null when there is none.
   */
  Async<Entity> restoreRoot(EntityId rootId);

  /**
   * The unload finishes later. Handlers added with addUnloadHandler are told once it has finished.
   */
  void unloadRoot(EntityId rootId);

  boolean exists(EntityId rootId);

  /**
   * Stores an operation done on a root and returns the version it was done on.
   */
  int add(RootCommandId commandId, AnnotatedOperation<EntityContext> operation);

  /**
   * The records of a root from a version on, in a list the caller may change.
   */
  Async<List<OtOperationRecord>> getHistory(EntityId rootId, int baseVersion);

  /**
   * Synchronous form of getHistory, with the same baseVersion meaning.
   */
  List<OtOperationRecord> getHistorySynchronously(EntityId rootId, int baseVersion);

  /**
   * Runs from the first version with kept history to the current version.
   */
  Interval getVersionsSynchronously(EntityId rootId);
}
