/*
 * Tracks which roots a server port is loading and for which commands, checks access through a
 * loading policy, and fetches either a root with its stored version interval or the command
 * history after a client's base version. The loading entry points `canBeLoaded`, `getRoot` and
 * `getRootHistory` each call `markLoading` first. They then attach unmark handlers to their
 * result, so each command is removed from `myLoadingCommands` when its async completes either way.
 * The port's mark at the server is set by the first command for a root and cleared by the last
 * one. A history reply becomes a single build-root command when the base version lies outside the
 * stored interval or the assembled records don't chain.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.async.ThreadSafeAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.server.history.EntityWithVersions;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProvider;

public class OtPortLoader implements Disposable {
  private static final Logger LOG = Logger.getLogger(OtPortLoader.class.getName());

  private BaseOtServerPort myPort;
  private OtPortServer myServer;
  private OtPersistentDataProvider myDataProvider;
  private LoadingPolicy myLoadingPolicy;
  // map from root, that is being loaded to id of command, that requested this loading
  //  specific command id is needed to distinct loading requests for the nested commands in the same root
  private Map<EntityId, Set<CommandId>> myLoadingCommands = new HashMap<>();

  OtPortLoader(BaseOtServerPort port, LoadingPolicy loadingPolicy) {
    myPort = port;
    myServer = port.getServer();
    myDataProvider = port.getServer().getPersistenceProvider();
    myLoadingPolicy = loadingPolicy;
  }

  /**
   * Answers only from this loader's own map, not from the server's loading marks.
   */
  boolean isRootLoading(EntityId rootId) {
    return myLoadingCommands.containsKey(rootId);
  }

  boolean hasLoadingRoots() {
    return !myLoadingCommands.isEmpty();
  }

  /**
   * Copies the key set first, because `retainAll` on the live `keySet()` view would remove entries
   * from `myLoadingCommands`.
   */
  boolean hasAnyRootLoading(Set<EntityId> rootsToCheck) {
    Set<EntityId> loadingRoots = new HashSet<>(myLoadingCommands.keySet());
    loadingRoots.retainAll(rootsToCheck);
    return !loadingRoots.isEmpty();
  }

  @Override
  public void dispose() {
    // Drops the server mark for every root this port still holds, then forgets all commands at
    // once, whatever commands are still pending.
    for (EntityId rootId : myLoadingCommands.keySet()) {
      unmarkLoadingAtServer(rootId);
    }
    myLoadingCommands.clear();
  }

  /**
   * Several commands, such as nested ones, can load the same root, so commands are kept as a set
   * per root. A command id added twice is stored once, and a single unmark removes it.
   */
  private void markLoading(EntityId rootId, CommandId commandId) {
    if (!myServer.isRootLoading(rootId, myPort)) {
      myServer.markLoading(rootId, myPort);
    }
    if (!myLoadingCommands.containsKey(rootId)) {
      myLoadingCommands.put(rootId, new HashSet<>());
    }
    myLoadingCommands.get(rootId).add(commandId);
  }

  /**
   * Expects the root to be in the map, as `markLoading` put it there. The server mark is released
   * only when the root's last command is removed.
   */
  private void unmarkLoading(EntityId rootId, CommandId commandId) {
    myLoadingCommands.get(rootId).remove(commandId);
    if (myLoadingCommands.get(rootId).isEmpty()) {
      myLoadingCommands.remove(rootId);
      unmarkLoadingAtServer(rootId);
    }
  }

  /**
   * The server check keeps `unmarkLoading` from being called for a port that holds no mark.
   */
  private void unmarkLoadingAtServer(EntityId rootId) {
    if (myServer.isRootLoading(rootId, myPort)) {
      myServer.unmarkLoading(rootId, myPort);
    }
  }

  /**
   * An empty reference collection is rejected as INVALID_OPERATION before anything is marked. Each
   * reference is checked on its own, and a denied one is only reported to `failureHandler`. The
   * combined result fails with ACCESS_DENIED only when no reference succeeded. For example, with
   * three references of which one is allowed, the handler runs twice and the result succeeds.
   */
  Async<Void> canBeLoaded(CommandId commandId, EntityId rootId, Collection<EntityReference> references, final LoadFailureHandler failureHandler) {
    if (references.isEmpty()) {
      return Asyncs.failure(new OtRejectionException(RejectionReason.INVALID_OPERATION));
    }

    markLoading(rootId, commandId);

    SimpleAsync<Void> resultAsync = new SimpleAsync<>();
    // A `Value` holder is used because the anonymous consumers can't assign a captured local. It
    // starts true, and any single successful reference clears it.
    final Value<Boolean> completeDenial = new Value<>(true);
    List<Async<Void>> asyncs = new ArrayList<>(references.size());
    for (final EntityReference reference : references) {
      if (!rootId.equals(reference.getRootId())) {
        // Every reference must belong to `rootId`, since only that root was marked as loading.
        throw new IllegalStateException();
      }
      Async<Void> referenceAsync = canBeLoaded(reference);
      referenceAsync.onResult(
        new Consumer<Void>() {
          @Override
          public void accept(Void item) {
            // just mark that at least this reference is accessible
            completeDenial.set(false);
          }
        },
        new Consumer<Throwable>() {
          @Override
          public void accept(Throwable failure) {
            // failure of particular reference is not operation failure - just report it
            failureHandler.handle(reference.getEntityId(), failure);
          }
        });
      asyncs.add(referenceAsync);
    }

    Asyncs.parallel(asyncs, true)
      .onSuccess(new Consumer<List<Void>>() {
        @Override
        public void accept(List<Void> item) {
          if (completeDenial.get()) {
            // no references to be loaded - treat it as failure
            resultAsync.failure(new OtRejectionException(RejectionReason.ACCESS_DENIED));
          } else {
            resultAsync.success(null);
          }
        }
      });

    // The unmark handlers are attached to the dispose-aware wrapper, so the mark is released when
    // that wrapper completes.
    return unmarkOnResult(myPort.createDisposeAwareAsync(resultAsync), rootId, commandId);
  }

  /**
   * Marks the reference's root and releases it when the policy check completes. The returned async
   * is the same object the unmark handlers are attached to.
   */
  Async<Void> canBeLoaded(CommandId commandId, final EntityReference reference) {
    final EntityId rootId = reference.getRootId();

    markLoading(rootId, commandId);
    Async<Void> canBeLoaded = canBeLoaded(reference);
    unmarkOnResult(canBeLoaded, rootId, commandId);
    return canBeLoaded;
  }

  /**
   * Turns the policy's Boolean into success or an ACCESS_DENIED rejection. An
   * `OtRejectionException` from the policy passes through unchanged, while any other throwable is
   * logged and replaced with INTERNAL_ERROR.
   */
  private Async<Void> canBeLoaded(final EntityReference reference) {
    final ThreadSafeAsync<Void> result = new ThreadSafeAsync<>();
    myLoadingPolicy.canBeLoaded(myPort.getCredentials(), reference).onResult(
      new Consumer<Boolean>() {
        @Override
        public void accept(Boolean item) {
          if (item) {
            result.success(null);
          } else {
            result.failure(new OtRejectionException(RejectionReason.ACCESS_DENIED));
          }
        }
      },
      new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
          if (t instanceof OtRejectionException) {
            result.failure(t);
          } else {
            LOG.log(Level.SEVERE, wrapMsg(("canBeLoaded failed at " + reference)), t);
            result.failure(new OtRejectionException(RejectionReason.INTERNAL_ERROR));
          }
        }
      });

    // A result the policy already completed is returned directly. Otherwise it goes through
    // `AsyncWrappers.handleThreadAware` with the server thread handler and is made dispose-aware.
    if (Asyncs.isFinished(result)) {
      return result;
    }
    return myPort.createDisposeAwareAsync(AsyncWrappers.handleThreadAware(result, myServer.getServerThreadHandler()));
  }

  /**
   * Registers the same unmark action for success and failure and returns the given async, so
   * callers can chain or return it.
   */
  private <ItemT> Async<ItemT> unmarkOnResult(Async<ItemT> async, final EntityId rootId, final CommandId commandId) {
    async.onResult(this.<ItemT>getUnmarkHandler(rootId, commandId), this.<Throwable>getUnmarkHandler(rootId, commandId));
    return async;
  }

  /**
   * Generic so that one factory builds both the success consumer and the `Throwable` consumer.
   */
  private <ItemT> Consumer<ItemT> getUnmarkHandler(final EntityId rootId, final CommandId commandId) {
    return new Consumer<ItemT>() {
      @Override
      public void accept(ItemT item) {
        unmarkLoading(rootId, commandId);
      }
    };
  }

  /**
   * Holds the loading mark from the start of the access check until the root and its versions are
   * read.
   */
  Async<EntityWithVersions> getRoot(CommandId commandId, final EntityReference reference, boolean checkRights) {
    final EntityId rootId = reference.getRootId();
    markLoading(rootId, commandId);
    return unmarkOnResult(getRootWithoutMarking(reference, checkRights), rootId, commandId);
  }

  /**
   * Does no marking, so `getRootHistory` can call it as a fallback while it already holds the
   * mark.
   */
  private Async<EntityWithVersions> getRootWithoutMarking(EntityReference reference, boolean checkRights) {
    final EntityId rootId = reference.getRootId();
    return myPort.createDisposeAwareAsync(
      this.load(reference, checkRights)
        .flatMap(new Function<Entity, Async<EntityWithVersions>>() {
          @Override
          public Async<EntityWithVersions> apply(final Entity entity) {
            // The entity produced by `load` is not used; the root is read again through
            // `getIfExists`, which can also reload a corrupted root.
            return myPort.createDisposeAwareAsync(getIfExists(rootId))
              .map(new Function<Entity, EntityWithVersions>() {
                @Override
                public EntityWithVersions apply(Entity root) {
                  Interval versions;
                  // A storage failure here is logged and rethrown as an INTERNAL_ERROR rejection.
                  try {
                    versions = myDataProvider.getVersionsSynchronously(rootId);
                  } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "unexpected ot storage exception", t);
                    throw new OtRejectionException(RejectionReason.INTERNAL_ERROR);
                  }
                  return new EntityWithVersions(root, versions);
                }
              });
          }
        })
    );
  }

  /**
   * Marks the accessed root, loads it (checking rights if asked), then answers either with
   * commands after `baseVersion` or with a build-root command.
   */
  Async<List<Command>> getRootHistory(final CommandId commandId, final EntityReference accessedRef, final int baseVersion, boolean checkRights) {
    markLoading(accessedRef.getRootId(), commandId);

    return unmarkOnResult(myPort.createDisposeAwareAsync(this.load(accessedRef, checkRights).flatMap(new Function<Entity, Async<List<Command>>>() {
      @Override
      public Async<List<Command>> apply(Entity current) {
        final EntityId rootId = accessedRef.getRootId();

        Interval versions;
        try {
          versions = myDataProvider.getVersionsSynchronously(rootId);
        } catch (Throwable t) {
          LOG.log(Level.WARNING, "failed to get versions from data provider", t);
          return Asyncs.failure(new OtRejectionException(RejectionReason.INTERNAL_ERROR));
        }
        // Reads as `(baseVersion != 0 && baseVersion < lower) || baseVersion > upper`, so a base
        // version of 0 never fails the lower-bound test. With stored versions [10, 20], base 5 or
        // 25 falls back to build-root, while base 0 or 15 goes on to history.
        if (baseVersion != 0 && baseVersion < versions.getLowerBound() || baseVersion > versions.getUpperBound()) {
          LOG.fine(wrapMsg("attempt to get history '" + rootId.getId() + "' from " + baseVersion + " though server stores " + versions));
          // Rights are not checked again here: `load` has already applied them if `checkRights`
          // was set.
          return getRootWithoutMarking(accessedRef, false).map(new Function<EntityWithVersions, List<Command>>() {
            @Override
            public List<Command> apply(EntityWithVersions rootData) {
              return createBuildRootCommand(rootData, commandId);
            }
          });
        }

        // This handler only logs a failure; it doesn't replace the outcome of the chain built on
        // `historyAsync`.
        Async<List<OtOperationRecord>> historyAsync = myServer.getHistory(rootId, baseVersion);
        historyAsync
          .onFailure(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable item) {
              LOG.log(Level.WARNING, "failed to get history for rootId=" + rootId + " from " + baseVersion, item);
            }
          });
        return historyAsync.flatMap(new Function<List<OtOperationRecord>, Async<List<Command>>>() {
          @Override
          public Async<List<Command>> apply(final List<OtOperationRecord> history) {

            return myPort.createDisposeAwareAsync(getIfExists(rootId))
              .map(new Function<Entity, List<Command>>() {
                @Override
                public List<Command> apply(Entity loadedRoot) {
                  // Repeats the upper-bound test from the earlier branch against the same
                  // `versions`.
                  if (baseVersion > versions.getUpperBound()) {
                    LOG.warning(wrapMsg("doLoadFrom failed baseVersion=" + baseVersion + ", resultVersion=" + versions.getUpperBound()));
                    throw new OtRejectionException(RejectionReason.INVALID_OPERATION);
                  } else {
                    // The server's records end at `latestRestoredVersion`, and the data provider
                    // is asked for the persisted records from there on. For example, base 10 with
                    // server records 10→11 and 11→12 gives 12, and persisted records 12→13 extend
                    // the history to version 13.
                    int latestRestoredVersion = history.isEmpty() ? baseVersion : history.get(history.size() - 1).getResultVersion();
                    List<OtOperationRecord> recentHistory;
                    try {
                      recentHistory = myDataProvider.getHistorySynchronously(rootId, latestRestoredVersion);
                    } catch (Throwable t) {
                      LOG.log(Level.SEVERE, "unexpected ot storage exception", t);
                      throw new OtRejectionException(RejectionReason.INTERNAL_ERROR);
                    }

                    // an empty history is acceptable only when the requested version is already the latest one
                    boolean emptyHistoryAllowed = baseVersion >= versions.getUpperBound();
                    // When the records don't chain from `baseVersion`, the client gets a
                    // build-root command instead of commands.
                    if (!checkConnectedHistory(baseVersion, history, recentHistory, emptyHistoryAllowed)) {
                      // something went wrong - reply with build root command
                      Interval historyInterval = getHistoryInterval(history, baseVersion);
                      Interval recentHistoryInterval = getHistoryInterval(recentHistory, historyInterval.getUpperBound());
                      LOG.info("Sending build root command for the following params: " + "baseVersion=" + baseVersion + ", history=" + historyInterval + ", recent history=" + recentHistoryInterval + ", versions=" + versions + ", root=" + accessedRef.getEntityId());
                      return createBuildRootCommand(loadedRoot);
                    } else {
                      // Appends to the list returned by the server's `getHistory`, so the commands
                      // run in version order.
                      history.addAll(recentHistory);

                      return toCommands(history, baseVersion);
                    }
                  }
                }

                private List<Command> createBuildRootCommand(Entity loadedRoot) {
                  // A build-root command always carries an interval starting at 0 and ending at
                  // the stored upper version.
                  EntityWithVersions entityWithVersions = new EntityWithVersions(loadedRoot, new Interval(0, versions.getUpperBound()));
                  return OtPortLoader.this.createBuildRootCommand(entityWithVersions, commandId);
                }
              });
          }
        });
      }
    })), accessedRef.getRootId(), commandId);
  }

  private List<Command> createBuildRootCommand(EntityWithVersions rootData, CommandId commandId) {
    return Collections.singletonList(BaseOtServerPort.createBuildRootCommand(rootData, commandId));
  }

  /**
   * Requires three things: the server records start exactly at `baseVersion`, the persisted
   * records start where the server records end, and some record advanced the version unless an
   * empty history is allowed. For example, with base 10, both lists empty and stored upper 12, the
   * last test fails and the caller sends build-root. With stored upper 10, the same input passes.
   */
  private boolean checkConnectedHistory(int baseVersion, List<OtOperationRecord> history, List<OtOperationRecord> recentHistory, boolean emptyHistoryAllowed) {
    Interval historyInterval = getHistoryInterval(history, baseVersion);
    Interval recentHistoryInterval = getHistoryInterval(recentHistory, historyInterval.getUpperBound());
    return baseVersion == historyInterval.getLowerBound() &&
      historyInterval.getUpperBound() == recentHistoryInterval.getLowerBound() &&
      (emptyHistoryAllowed || baseVersion < historyInterval.getUpperBound());
  }

  /**
   * An empty list yields the degenerate interval [default, default]. Otherwise the interval runs
   * from the first record's base version to the last record's result version, which assumes the
   * records are ordered.
   */
  private Interval getHistoryInterval(List<OtOperationRecord> history, int defaultValue) {
    if (history.isEmpty()) {
      return new Interval(defaultValue, defaultValue);
    }
    return new Interval(history.get(0).getBaseVersion(), history.get(history.size() - 1).getResultVersion());
  }

  /**
   * For a full history (`baseVersion` 0), the first command is given base version 0 whatever its
   * record says. For example, a first record 5→6 is sent as 0→6, and later records keep their own
   * versions.
   */
  private List<Command> toCommands(List<OtOperationRecord> history, int baseVersion) {
    List<Command> commands = new ArrayList<>(history.size());
    boolean isFirstRecord = true;
    for (OtOperationRecord record : history) {
      Command command;
      if (baseVersion == 0 && isFirstRecord) {
        // the first record of a full history is sent with base version 0
        command = new Command(record.getCommandId(), 0, record.getResultVersion(), record.getOperation());
      } else {
        command = new Command(record.getCommandId(), record.getBaseVersion(), record.getResultVersion(), record.getOperation());
      }
      commands.add(command);

      isFirstRecord = false;
    }
    return commands;
  }

  /**
   * Looks in the server's current model first. A missing root is fetched again through the server
   * only if the server reports it corrupted; otherwise the result fails with NOT_FOUND.
   */
  private Async<Entity> getIfExists(final EntityId rootId) {
    Entity root = myServer.getCurrentModel().getRootEntities().get(rootId);
    if (root != null) {
      return Asyncs.constant(root);
    }

    if (myServer.wasRootCorrupted(rootId)) {
      return getRoot(rootId);
    }

    return Asyncs.failure(new OtRejectionException(RejectionReason.NOT_FOUND));
  }

  private Async<Entity> getRoot(EntityId rootId) {
    return myPort.createDisposeAwareAsync(myServer.getRoot(rootId, myPort.getCredentials()));
  }

  private String wrapMsg(String message) {
    return myPort + ": " + message;
  }

  /**
   * With the policy check on, the root is fetched only after `canBeLoaded` succeeds, so a denial
   * skips the fetch.
   */
  private Async<Entity> load(EntityReference reference, boolean checkLoadingPolicy) {
    if (checkLoadingPolicy) {
      return canBeLoaded(reference)
        .flatMap(new Function<Void, Async<Entity>>() {
          @Override
          public Async<Entity> apply(Void aVoid) {
            return getRoot(reference.getRootId());
          }
        });
    } else {
      return getRoot(reference.getRootId());
    }
  }

  /**
   * Called once per denied reference in the multi-reference `canBeLoaded`, with that reference's
   * entity id and the failure.
   */
  interface LoadFailureHandler {
    void handle(EntityId entityId, Throwable failure);
  }
}
