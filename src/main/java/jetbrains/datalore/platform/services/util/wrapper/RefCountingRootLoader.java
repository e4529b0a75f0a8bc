/*
 * Loads roots or entities through a WrapperContext and returns each result wrapped in a
 * RegisteredRef, counting the live refs per root id. When the last ref for a root is removed, the
 * root is unloaded and the context garbage-collected, unless that root has meanwhile left the
 * context's roots collection. Decrements, listener installation and listener removal all run as
 * tasks scheduled on the context EDT. Increments run in the map callback of the load.
 */
package jetbrains.datalore.platform.services.util.wrapper;

import java.util.HashMap;
import java.util.Map;

import jetbrains.datalore.platform.services.util.RegisteredRef;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class RefCountingRootLoader implements Disposable {
  private final WrapperContext myContext;
  private final EventDispatchThread myContextEdt;
  /**
   * Holds one counter for each root id with at least one live ref, and the entry is dropped when
   * its count reaches zero.
   */
  private final Map<EntityId, RootRefCounter> myCounterMap = new HashMap<>();
  /**
   * Assigned only inside a task scheduled on myContextEdt, so it stays null until that task has
   * run.
   */
  private Registration myRootsListenerReg;

  public RefCountingRootLoader(WrapperContext context, EventDispatchThread contextEdt) {
    myContext = context;
    myContextEdt = contextEdt;
    addRemoveRootListener();
  }

  public <WrapperT extends EntityWrapper<?>> Async<RegisteredRef<WrapperT>> load(EntityId rootId) {
    return myContext.<WrapperT>loadRoot(rootId).map(wrapWithRegisteredRef(rootId));
  }

  public <WrapperT extends EntityWrapper<?>> Async<RegisteredRef<WrapperT>> load(EntityId rootId, int timeout) {
    return myContext.<WrapperT>loadRoot(rootId, timeout).map(wrapWithRegisteredRef(rootId));
  }

  public <WrapperT extends EntityWrapper<?>> Async<RegisteredRef<WrapperT>> loadReference(EntityReference ref) {
    return myContext.<WrapperT>loadEntity(ref).map(wrapWithRegisteredRef(ref.getRootId()));
  }

  public <WrapperT extends EntityWrapper<?>> Async<RegisteredRef<WrapperT>> loadReference(EntityReference ref, int timeout) {
    return myContext.<WrapperT>loadEntity(ref, timeout).map(wrapWithRegisteredRef(ref.getRootId()));
  }

  /**
   * Counting happens only when the load succeeds, because the increment sits inside the map
   * function, so a failed load leaves no counter behind.
   */
  private <WrapperT extends EntityWrapper<?>> Function<WrapperT, RegisteredRef<WrapperT>> wrapWithRegisteredRef(EntityId rootId) {
    return wrapper -> {
      inc(rootId);
      return new RegisteredRef<>(wrapper, new Registration() {
        @Override
        protected void doRemove() {
        // The decrement is deferred to the context EDT instead of running in whatever thread
        // removes the registration.
        myContextEdt.schedule(() -> dec(rootId));
        }
      });
    };
  }


  /**
   * The counter is created lazily and captures its unload action. For example, two loads of the
   * same root give a count of 2, the first removal takes it to 1, and the second takes it to 0 and
   * triggers the unload.
   */
  private void inc(EntityId rootId) {
    if (!myCounterMap.containsKey(rootId)) {
      myCounterMap.put(rootId, new RootRefCounter(() -> {
        myContext.unloadRoot(rootId);
        myContext.gc();
      }));
    }

    myCounterMap.get(rootId).count++;
  }

  private void dec(EntityId rootId) {
    // A decrement with no counter means more removals than successful loads for this root.
    if (!myCounterMap.containsKey(rootId)) {
      throw new IllegalStateException("no counter for " + rootId);
    }
    RootRefCounter counter = myCounterMap.get(rootId);

    counter.count--;
    if (counter.count == 0) {
      // The entry is removed before dispose, so a later load of the same root starts a fresh
      // counter at zero.
      myCounterMap.remove(rootId);
      counter.dispose();
    }
  }

  @Override
  public void dispose() {
    // The removal is scheduled on the same EDT as the installation in addRemoveRootListener.
    myContextEdt.schedule(() -> myRootsListenerReg.remove());
  }

  private void addRemoveRootListener() {
    myContextEdt.schedule(() -> myRootsListenerReg = myContext.getRoots().addListener(new CollectionAdapter<EntityWrapper<?>>() {
      @Override
      public void onItemRemoved(CollectionItemEvent<? extends EntityWrapper<?>> event) {
        // When a root leaves the context's roots, its counter is only flagged. Counting goes on,
        // and the flag makes dispose skip unloading a root that is already gone.
        RootRefCounter counter = myCounterMap.get(event.getOldItem().getId());
        if (counter != null) {
          counter.rootRemoved = true;
        }
      }
    }));
  }

  @Override
  public String toString() {
    return "root loaded for " + myContext;
  }

  private static class RootRefCounter implements Disposable {
    private final Runnable unloadRunnable;
    /**
     * Set by the roots listener. Once true, dispose does nothing.
     */
    private boolean rootRemoved = false;
    private int count = 0;

    private RootRefCounter(Runnable unloadRunnable) {
      this.unloadRunnable = unloadRunnable;
    }

    @Override
    public void dispose() {
      if(!rootRemoved) {
        unloadRunnable.run();
      }
    }
  }

}
