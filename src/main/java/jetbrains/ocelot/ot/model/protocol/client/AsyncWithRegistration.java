/*
 * Pairs an asynchronous result with the registration that keeps its work alive. Cancelling removes
 * that registration and nulls the field, so a null registration is the cancelled marker. The
 * composite factory merges several pairs into one list result guarded by one composite
 * registration. delegate lets a pre-made, registration-less pair adopt another pair's result and
 * registration.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.registration.CompositeRegistration;
import jetbrains.ocelot.base.registration.Registration;

class AsyncWithRegistration<ValueT> {
  /**
   * Results and registrations are gathered in input order, so the composite list follows the input
   * order, and every element's registration is held by the one composite registration.
   */
  static <ResultT> AsyncWithRegistration<List<ResultT>> composite(List<AsyncWithRegistration<ResultT>> asyncs) {
    CompositeRegistration registration = new CompositeRegistration();
    List<Async<ResultT>> realAsyncs = new ArrayList<>(asyncs.size());
    for (AsyncWithRegistration<ResultT> asyncWithRegistration : asyncs) {
      realAsyncs.add(asyncWithRegistration.myAsync);
      registration.add(asyncWithRegistration.myRegistration);
    }
    return new AsyncWithRegistration<>(Asyncs.composite(realAsyncs), registration);
  }

  private final Async<ValueT> myAsync;
  private Registration myRegistration;

  AsyncWithRegistration(Async<ValueT> async) {
    this(async, Registration.EMPTY);
  }

  AsyncWithRegistration(Async<ValueT> async, Registration registration) {
    myAsync = async;
    myRegistration = registration;
  }

  Async<ValueT> getAsync() {
    return myAsync;
  }

  boolean isCancelled() {
    return myRegistration == null;
  }

  /**
   * Allowed only once: after the first call the registration is null and a second call would throw
   * a NullPointerException.
   */
  void cancel() {
    myRegistration.remove();
    myRegistration = null;
  }

  AsyncWithRegistration<ValueT> delegate(AsyncWithRegistration<ValueT> async) {
    if (isCancelled()) {
      throw new IllegalStateException("Async, delegating to, is already cancelled");
    }
    if (async.isCancelled()) {
      throw new IllegalStateException("Async, delegating from, is already cancelled");
    }
    // Only a pair created without its own registration may delegate, because its registration is
    // overwritten below and would otherwise never be removed.
    if (myRegistration != Registration.EMPTY) {
      throw new IllegalStateException("Async, delegating to, has not empty registration");
    }
    // The target async must be a SimpleAsync or this cast fails; after forwarding, this pair takes
    // over the source's registration, so cancelling it stops the source's work.
    Asyncs.delegate(async.myAsync, (SimpleAsync<ValueT>) myAsync);
    myRegistration = async.myRegistration;
    return this;
  }
}
