/*
 * Runs asynchronous loads keyed by a value derived from each source, and keeps at most one pending
 * load per key: starting a new load for a key cancels the previous load's registration. Each
 * pending registration stays in a map until its result arrives, it is cancelled, or the loader is
 * disposed. Failures pass through a RetryPolicy, which may schedule another full load of the same
 * source. Disposal stops already-scheduled retries from starting.
 */
package jetbrains.ocelot.ot.commons.collections;

import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;

public class ConsecutiveLoader<SourceT, KeyT, ResultT> implements Disposable {

  /**
   * A policy that never retries, so failures go straight to the failure consumer and retryLoad
   * never calls scheduleRetry.
   */
  public static final RetryPolicy NO_RETRY = new RetryPolicy() {
    @Override
    public boolean shouldRetry(Throwable throwable) {
      return false;
    }

    @Override
    public void scheduleRetry(Runnable retryRunnable) {
      throw new UnsupportedOperationException();
    }
  };


  private final Function<SourceT, Async<ResultT>> myAsyncSupplier;
  private final Function<SourceT, KeyT> myKeySupplier;
  private final RetryPolicy myRetryPolicy;

  /**
   * Pending load registrations by key; a key is absent once its load has delivered a result or
   * been cancelled.
   */
  private final Map<KeyT, Registration> myAsyncRegistrations = new HashMap<>();
  private boolean myDisposed = false;

  public ConsecutiveLoader(Function<SourceT, Async<ResultT>> asyncSupplier, Function<SourceT, KeyT> keySupplier) {
    this(asyncSupplier, keySupplier, NO_RETRY);
  }

  public ConsecutiveLoader(Function<SourceT, Async<ResultT>> asyncSupplier, Function<SourceT, KeyT> keySupplier, RetryPolicy retryPolicy) {
    myAsyncSupplier = asyncSupplier;
    myKeySupplier = keySupplier;
    myRetryPolicy = retryPolicy;
  }

  public void load(SourceT source, final Consumer<ResultT> successConsumer, final Consumer<Throwable> failureConsumer) {
    final KeyT key = myKeySupplier.apply(source);
    // Cancels an earlier pending load for the same key so that only the latest load's result is
    // delivered.
    Registration prev = myAsyncRegistrations.remove(key);
    if (prev != null) {
      prev.remove();
    }
    // loadRegValue stays empty while onResult runs, so a callback fired inside onResult sees null
    // and flags the result as synchronous instead of touching the map.
    final Value<Registration> loadRegValue = new Value<>();
    final Value<Boolean> syncResult = new Value<>(false);
    Registration loadReg = myAsyncSupplier.apply(source).onResult(
        result -> {
          removeRegOnResult(key, loadRegValue, syncResult);
          successConsumer.accept(result);
        },
        throwable -> {
          removeRegOnResult(key, loadRegValue, syncResult);
          retryLoad(throwable, source, successConsumer, failureConsumer);
        }
    );

    // a result delivered synchronously leaves nothing to track
    if (!syncResult.get()) {
      loadRegValue.set(loadReg);
      myAsyncRegistrations.put(key, loadReg);
    }
  }

  private void retryLoad(Throwable throwable, final SourceT source, final Consumer<ResultT> successConsumer,
                         final Consumer<Throwable> failureConsumer) {
    // A retry reruns the whole load, including key computation and replacing any registration
    // under that key; a retry that fires after dispose does nothing.
    if (myRetryPolicy.shouldRetry(throwable)) {
      myRetryPolicy.scheduleRetry(() -> {
        if (!myDisposed) {
          load(source, successConsumer, failureConsumer);
        }
      });
    } else {
      failureConsumer.accept(throwable);
    }
  }

  /**
   * A null registration means the callback ran before load stored it, that is, during onResult
   * itself.
   */
  private void removeRegOnResult(KeyT key, Value<Registration> regValue, Value<Boolean> syncResult) {
    Registration reg = regValue.get();
    if (reg == null) {
      syncResult.set(true);
    } else {
      myAsyncRegistrations.remove(key);
    }
  }

  public void cancelLoad(KeyT key) {
    Registration loadReg = myAsyncRegistrations.remove(key);
    if (loadReg != null) {
      loadReg.remove();
    }
  }

  int registrationsNum() {
    return myAsyncRegistrations.size();
  }

  @Override
  public void dispose() {
    // Set before the registrations are removed so that retries already scheduled see it and skip
    // their load.
    myDisposed = true;
    for (Registration registration : myAsyncRegistrations.values()) {
      registration.remove();
    }
    myAsyncRegistrations.clear();
  }

  public interface RetryPolicy {
    boolean shouldRetry(Throwable throwable);
    void scheduleRetry(Runnable retryRunnable);
  }
}
