package jetbrains.ocelot.base.edt;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.ThreadSafeAsync;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A thread that runs the tasks given to it one at a time, in order.
 */
public interface EventDispatchThread {
  /**
   * Both implementations here read the wall clock, which can jump when the system time changes.
   */
  long getCurrentTimeMillis();

  /**
   * @throws EdtException if the thread does not take tasks any more
   */
  void schedule(Runnable r) throws EdtException;

  /**
   * Runs the task once after the delay, unless the registration is removed first.
   */
  Registration schedule(int delayMillis, Runnable r) throws EdtException;

  /**
   * Runs the task every period, the first time one period from now, until the registration is removed.
   */
  Registration scheduleRepeating(int periodMillis, Runnable r) throws EdtException;

  /**
   * Gets the async from the supplier on this thread; the result follows it.
   */
  default <ItemT> Async<ItemT> flatScheduleAsync(final Supplier<Async<ItemT>> supplier) {
    // Thread safe because callers may listen from a thread other than the one completing it.
    final ThreadSafeAsync<ItemT> result = new ThreadSafeAsync<>();
    // An EdtException from scheduling escapes to the caller; the result is then never completed.
    schedule(() -> {
      Async<ItemT> async;
      try {
        // A supplier that throws fails the result instead of the exception escaping into the
        // thread.
        async = supplier.get();
      } catch (Throwable t) {
        result.failure(t);
        return;
      }
      Asyncs.delegate(async, result);
    });
    return result;
  }
}
