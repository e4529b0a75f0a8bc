package jetbrains.ocelot.base.async;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A {@link SimpleAsync} that may be completed and listened to from several threads: each step holds
 * this object's lock, handlers included. Its map, flatMap and recover give thread safe asyncs too.
 */
public class ThreadSafeAsync<ItemT> extends SimpleAsync<ItemT> {
  @Override
  public synchronized Registration onSuccess(Consumer<? super ItemT> successHandler) {
    // Removal takes the same lock, so it cannot interleave with completion on another thread.
    return synchronizedRegistration(super.onSuccess(successHandler));
  }

  @Override
  public synchronized Registration onFailure(Consumer<Throwable> failureHandler) {
    return synchronizedRegistration(super.onFailure(failureHandler));
  }

  @Override
  public synchronized Registration onResult(Consumer<? super ItemT> successHandler, Consumer<Throwable> failureHandler) {
    // Both handlers are added under one hold of the lock, so completion cannot fall between them.
    // The nested calls re-enter the lock.
    return super.onResult(successHandler, failureHandler);
  }

  @Override
  public synchronized void success(ItemT result) {
    // Handlers run while the lock is held. A handler that waits on another thread needing this
    // lock would deadlock.
    super.success(result);
  }

  @Override
  public synchronized void failure(Throwable throwable) {
    super.failure(throwable);
  }

  @Override
  protected <ResultT> SimpleAsync<ResultT> newAsync() {
    // Derived asyncs are completed from this one's handlers, possibly on other threads, so they
    // lock too.
    return new ThreadSafeAsync<>();
  }

  private Registration synchronizedRegistration(final Registration registration) {
    return new Registration() {
      @Override
      protected void doRemove() {
        synchronized (ThreadSafeAsync.this) {
          registration.remove();
        }
      }
    };
  }
}
