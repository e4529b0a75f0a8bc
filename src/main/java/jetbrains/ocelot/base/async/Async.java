package jetbrains.ocelot.base.async;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A result that comes later: a value or a failure. A handler added after the result still gets it,
 * at once; removing the returned registration drops a handler that has not run yet.
 */
public interface Async<ItemT> {
  /**
   * Asyncs.isFinished relies on this: a finished async calls the handler during this call, before
   * the registration is returned.
   */
  Registration onSuccess(Consumer<? super ItemT> successHandler);

  Registration onResult(Consumer<? super ItemT> successHandler, Consumer<Throwable> failureHandler);

  Registration onFailure(Consumer<Throwable> failureHandler);

  /**
   * A failure of this async, or an exception from the function, fails the result.
   */
  <ResultT> Async<ResultT> map(Function<? super ItemT, ? extends ResultT> success);

  /**
   * Like map, but the result follows the async the function returns; a null one gives null.
   */
  <ResultT> Async<ResultT> flatMap(Function<? super ItemT, Async<ResultT>> success);

  /**
   * Turns a failure into the value the function gives; a null value keeps the failure.
   */
  Async<ItemT> recover(Function<Throwable, ? extends ItemT> recoverFunction);
}
