/*
 * Adapts the client's entity loading to the LoadingPeer interface, turning each loaded entity into
 * a wrapper from the caller's WrapperContext. Unload and reference-status calls pass straight to
 * the client. A load with a positive timeout races the client's result against a task scheduled on
 * the event dispatch thread. Whichever finishes first settles the returned async and removes the
 * other's registration. A timeout also cancels the client load and fails with a TIMEOUT rejection.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ReferenceStatus;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.LoadingPeer;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

class ClientLoadingPeer implements LoadingPeer {
  private static final Logger LOG = Logger.getLogger(ClientLoadingPeer.class.getName());

  private final Client myClient;
  private final EventDispatchThread myEdt;

  ClientLoadingPeer(Client client, EventDispatchThread edt) {
    myClient = client;
    myEdt = edt;
  }

  @Override
  public void unloadRoot(EntityId id) {
    myClient.unloadRoot(id);
  }

  @Override
  public void unloadRoots(Collection<EntityId> ids) {
    myClient.unloadRoots(ids);
  }

  @Override
  public ReferenceStatus getReferenceStatus(EntityReference reference) {
    return myClient.getReferenceStatus(reference);
  }

  @Override
  public <WrapperT extends EntityWrapper<?>> Async<WrapperT> loadEntity(EntityReference reference, WrapperContext wrapperContext) {
    return myClient.loadEntity(reference).getAsync().map(map(wrapperContext));
  }

  @Override
  public <WrapperT extends EntityWrapper<?>> Async<List<WrapperT>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext) {
    return myClient.loadEntities(references).getAsync().map(mapList(wrapperContext));
  }

  @Override
  public <WrapperT extends EntityWrapper<?>> Async<WrapperT> loadEntity(EntityReference reference, WrapperContext wrapperContext, int timeoutMillis) {
    // A timeout of zero or below means no limit: nothing is scheduled and the plain load is
    // returned.
    if (timeoutMillis <= 0) {
      return loadEntity(reference, wrapperContext);
    }
    return withTimeout(myClient.loadEntity(reference), timeoutMillis, map(wrapperContext), reference.toString());
  }

  @Override
  public <WrapperT extends EntityWrapper<?>> Async<List<WrapperT>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext, int timeoutMillis) {
    if (timeoutMillis <= 0) {
      return loadEntities(references, wrapperContext);
    }
    // The reference list is turned into a string only for the timeout log message.
    return withTimeout(myClient.loadEntities(references), timeoutMillis, mapList(wrapperContext), Iterables.toString(references));
  }

  private <WrapperT extends EntityWrapper<?>> Function<Entity, WrapperT> map(final WrapperContext wrapperContext) {
    return entity -> wrapperContext.getWrapperFor(entity);
  }

  /**
   * Wrappers are produced one per entity in the same order, so the result list matches the loaded
   * list index by index.
   */
  private <WrapperT extends EntityWrapper<?>> Function<List<Entity>, List<WrapperT>> mapList(final WrapperContext wrapperContext) {
    return entities -> {
      List<WrapperT> wrappers = new ArrayList<>(entities.size());
      for (Entity entity : entities) {
        wrappers.add(wrapperContext.getWrapperFor(entity));
      }
      return wrappers;
    };
  }

  /**
   * Builds a fresh async that is settled exactly once, either by the load's outcome or by the
   * scheduled timeout task.
   */
  private <SourceT, TargetT> Async<TargetT> withTimeout(AsyncWithRegistration<SourceT> async, int timeoutMillis, final Function<SourceT, TargetT> map, Object details) {
    final SimpleAsync<TargetT> result = new SimpleAsync<>();
    // The listener registration is created after the timeout task, so the task reads it through
    // this holder. It starts as EMPTY so the task always has something to remove.
    final Value<Registration> loadReg = new Value<>(Registration.EMPTY);
    final Registration timeoutReg = myEdt.schedule(timeoutMillis, () -> {
      // Detaches the load listener, then cancels the client load and its registration, so the
      // returned async is settled here with the TIMEOUT rejection.
      loadReg.get().remove();
      async.cancel();
      LOG.warning("Exceeded " + timeoutMillis + "ms load timeout: " + details);
      result.failure(new OtRejectionException(RejectionReason.TIMEOUT));
    });
    // On either outcome the scheduled timeout is removed first, so it cannot fire later and fail
    // an async that is already settled. A success is mapped through map before it is passed on.
    loadReg.set(async.getAsync().onResult(item -> {
      timeoutReg.remove();
      result.success(map.apply(item));
    }, item -> {
      timeoutReg.remove();
      result.failure(item);
    }));
    return result;
  }
}
