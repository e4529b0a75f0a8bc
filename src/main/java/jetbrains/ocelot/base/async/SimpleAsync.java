/*
 * Holds a single outcome, a result or a failure, and the handlers waiting for it. Handlers
 * registered before completion are queued in two lists. success or failure records the outcome,
 * drops the other list and drains its own list in registration order. map, flatMap and recover get
 * a fresh async from newAsync and complete it from this one's handlers, so a subclass decides what
 * kind of async a chain yields.
 */
package jetbrains.ocelot.base.async;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.registration.Registration;

/**
 * An async completed by hand through {@link #success} or {@link #failure}, once. Handlers run on the
 * thread that completes it; not thread safe (see {@link ThreadSafeAsync}).
 */
public class SimpleAsync<ItemT> implements Async<ItemT> {
  /**
   * Set once by complete. After that, new handlers run at once or are dropped instead of being
   * queued.
   */
  private boolean myDone;
  private boolean myFailed;
  private ItemT myResult;
  private Throwable myFailure;
  private final List<Consumer<? super ItemT>> mySuccessHandlers = new ArrayList<>();
  private final List<Consumer<Throwable>> myFailureHandlers = new ArrayList<>();

  @Override
  public Registration onSuccess(final Consumer<? super ItemT> successHandler) {
    // Already completed: a handler that matches the outcome runs right away on the calling thread
    // and is not stored, so the empty registration has nothing to remove.
    if (myDone) {
      if (!myFailed) {
        successHandler.accept(myResult);
      }
      return Registration.EMPTY;
    }
    mySuccessHandlers.add(successHandler);
    return new Registration() {
      @Override
      protected void doRemove() {
        removeHandler(mySuccessHandlers, successHandler);
      }
    };
  }

  @Override
  public Registration onFailure(final Consumer<Throwable> failureHandler) {
    if (myDone) {
      if (myFailed) {
        failureHandler.accept(myFailure);
      }
      return Registration.EMPTY;
    }
    myFailureHandlers.add(failureHandler);
    return new Registration() {
      @Override
      protected void doRemove() {
        removeHandler(myFailureHandlers, failureHandler);
      }
    };
  }

  @Override
  public Registration onResult(Consumer<? super ItemT> successHandler, Consumer<Throwable> failureHandler) {
    // At most one of the two handlers ever runs, since completing drops the other list. Removing
    // the joined registration removes both.
    return Registration.from(onSuccess(successHandler), onFailure(failureHandler));
  }

  public void success(ItemT result) {
    // complete goes first so that a second completion throws before any handler runs. It also
    // means a handler added from inside a running handler sees myDone and runs at once.
    complete(result, null, false);
    myFailureHandlers.clear();
    // A handler removed by an earlier one during this loop does not run.
    while (!mySuccessHandlers.isEmpty()) {
      mySuccessHandlers.remove(0).accept(result);
    }
  }

  public void failure(Throwable throwable) {
    complete(null, throwable, true);
    mySuccessHandlers.clear();
    while (!myFailureHandlers.isEmpty()) {
      myFailureHandlers.remove(0).accept(throwable);
    }
  }

  private void complete(ItemT result, Throwable failure, boolean failed) {
    if (myDone) {
      throw new IllegalStateException("Async is already completed");
    }
    myDone = true;
    myResult = result;
    myFailure = failure;
    myFailed = failed;
  }

  /**
   * Matches by identity and removes only the first match, so a handler added twice needs two
   * removals. Once the list has been drained, removal finds nothing.
   */
  private <HandlerT> void removeHandler(List<HandlerT> handlers, HandlerT handler) {
    for (int i = 0; i < handlers.size(); i++) {
      if (handlers.get(i) == handler) {
        handlers.remove(i);
        return;
      }
    }
  }

  /**
   * The async that map, flatMap and recover return.
   */
  protected <ResultT> SimpleAsync<ResultT> newAsync() {
    return new SimpleAsync<>();
  }

  @Override
  public <ResultT> Async<ResultT> map(final Function<? super ItemT, ? extends ResultT> success) {
    // An exception from the mapping function fails the new async instead of escaping into this
    // async's handler loop.
    final SimpleAsync<ResultT> result = newAsync();
    onResult(item -> {
      ResultT value;
      try {
        value = success.apply(item);
      } catch (Throwable t) {
        result.failure(t);
        return;
      }
      result.success(value);
    }, result::failure);
    return result;
  }

  @Override
  public <ResultT> Async<ResultT> flatMap(final Function<? super ItemT, Async<ResultT>> success) {
    final SimpleAsync<ResultT> result = newAsync();
    onResult(item -> {
      Async<ResultT> next;
      try {
        next = success.apply(item);
      } catch (Throwable t) {
        result.failure(t);
        return;
      }
      // A null async returned by the function counts as a success with a null value.
      if (next == null) {
        result.success(null);
      } else {
        Asyncs.delegate(next, result);
      }
    }, result::failure);
    return result;
  }

  @Override
  public Async<ItemT> recover(final Function<Throwable, ? extends ItemT> recoverFunction) {
    final SimpleAsync<ItemT> result = newAsync();
    onResult(result::success, t -> {
      ItemT value;
      try {
        value = recoverFunction.apply(t);
      } catch (Throwable e) {
        result.failure(e);
        return;
      }
      // A null recovery value means not recovered: the result fails with the original throwable,
      // not with a new one.
      if (value != null) {
        result.success(value);
      } else {
        result.failure(t);
      }
    });
    return result;
  }
}
