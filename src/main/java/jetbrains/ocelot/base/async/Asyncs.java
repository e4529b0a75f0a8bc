package jetbrains.ocelot.base.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Ready-made asyncs and combinators.
 */
public final class Asyncs {
  public static <ItemT> Async<ItemT> constant(ItemT value) {
    SimpleAsync<ItemT> result = new SimpleAsync<>();
    result.success(value);
    return result;
  }

  public static Async<Void> voidAsync() {
    // A void async succeeds with null.
    return constant(null);
  }

  public static <ItemT> Async<ItemT> failure(Throwable throwable) {
    SimpleAsync<ItemT> result = new SimpleAsync<>();
    result.failure(throwable);
    return result;
  }

  public static Async<Void> toVoid(Async<?> async) {
    // Keeps the outcome and drops the value. A failure passes through map unchanged.
    return async.map(item -> null);
  }

  /**
   * Runs the action once the async ends, either way.
   */
  public static Registration onAnyResult(Async<?> async, final Runnable action) {
    return async.onResult(item -> action.run(), failure -> action.run());
  }

  /**
   * Completes the target as the source completes.
   */
  public static <ItemT> Registration delegate(Async<? extends ItemT> from, final SimpleAsync<ItemT> to) {
    return from.onResult(to::success, to::failure);
  }

  /**
   * Whether the async has its result already: a finished one calls a handler at once.
   */
  public static boolean isFinished(Async<?> async) {
    final Value<Boolean> finished = new Value<>(false);
    // The handler is added and removed at once, so only an async that is already finished can run
    // it, during onResult itself.
    async.onResult(item -> finished.set(true), failure -> finished.set(true)).remove();
    return finished.get();
  }

  /**
   * Succeeds with the results in order once all succeed; fails with the first failure.
   */
  public static <ItemT> Async<List<ItemT>> composite(List<Async<ItemT>> asyncs) {
    return parallel(asyncs, false);
  }

  /**
   * Succeeds once all succeed and fails with the first failure.
   */
  public static Async<Void> parallel(Async<?>... asyncs) {
    return toVoid(parallel(new ArrayList<Async<?>>(Arrays.asList(asyncs)), false));
  }

  /**
   * Gives the results in the order of the asyncs once all end. With alwaysSucceed a failed async
   * only leaves null in its place; otherwise the first failure fails the result.
   */
  public static <ItemT> Async<List<ItemT>> parallel(List<? extends Async<? extends ItemT>> asyncs, final boolean alwaysSucceed) {
    final ThreadSafeAsync<List<ItemT>> result = new ThreadSafeAsync<>();
    // Pre-filled with nulls so set(index) works whatever order the results come in.
    final List<ItemT> values = new ArrayList<>(Collections.nCopies(asyncs.size(), (ItemT) null));
    final int[] left = {asyncs.size()};
    final boolean[] failed = {false};
    // With no asyncs no handler ever fires, so the empty list is given here.
    if (asyncs.isEmpty()) {
      result.success(values);
    }
    for (int i = 0; i < asyncs.size(); i++) {
      final int index = i;
      asyncs.get(i).onResult(item -> {
        // Handlers may run on different threads; the lock guards the counter, the flag and the
        // list together.
        synchronized (result) {
          values.set(index, item);
          // After a failure, later successes still count down but never succeed the result.
          if (--left[0] == 0 && !failed[0]) {
            result.success(values);
          }
        }
      }, failure -> {
        synchronized (result) {
          // A failed async leaves null in its slot and counts toward completion like a success.
          if (alwaysSucceed) {
            if (--left[0] == 0) {
              result.success(values);
            }
          } else if (!failed[0]) {
            // The flag keeps later failures from completing the result a second time.
            failed[0] = true;
            result.failure(failure);
          }
        }
      });
    }
    return result;
  }

  private Asyncs() {
  }
}
