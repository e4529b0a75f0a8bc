/*
 * Builds Async views whose callbacks run through a caller-supplied submitter, such as one that
 * posts to a given thread. handleThreadAware supplies a HandlerWrapper that turns each handler
 * into one that submits its call. wrap then returns an Async that wraps every handler it passes to
 * the source, including those it creates for map, flatMap and recover, so their work also runs via
 * the submitter. map, flatMap and recover each return a new SimpleAsync fed from the source.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.registration.Registration;

public final class AsyncWrappers {

  public static <ItemT> Async<ItemT> handleThreadAware(final Async<ItemT> async, final Consumer<Runnable> handlerThreadSubmitter) {
    return wrap(async, new HandlerWrapper() {
      @Override
      public <ResultT> Consumer<ResultT> wrap(final Consumer<ResultT> handler) {
        // The item is captured at completion; the handler sees it only when the submitter runs the
        // Runnable, which may be later or on another thread.
        return item -> handlerThreadSubmitter.accept(() -> handler.accept(item));
      }
    });
  }

  private static <ItemT> Async<ItemT> wrap(final Async<ItemT> async, final HandlerWrapper handlerWrapper) {
    return new Async<ItemT>() {
      @Override
      public Registration onSuccess(Consumer<? super ItemT> successHandler) {
        return async.onSuccess(wrapHandler(successHandler));
      }

      @Override
      public Registration onResult(Consumer<? super ItemT> successHandler, Consumer<Throwable> failureHandler) {
        return async.onResult(wrapHandler(successHandler), wrapHandler(failureHandler));
      }

      @Override
      public Registration onFailure(Consumer<Throwable> failureHandler) {
        return async.onFailure(wrapHandler(failureHandler));
      }

      @Override
      public <ResultT> Async<ResultT> map(Function<? super ItemT, ? extends ResultT> success) {
        // An exception from the mapping function becomes a failure of result instead of escaping
        // into the submitter.
        final SimpleAsync<ResultT> result = new SimpleAsync<>();
        async.onResult(wrapHandler(item -> {
          ResultT intermediateResult;
          try {
            intermediateResult = success.apply(item);
          } catch (Throwable t) {
            result.failure(t);
            return;
          }
          // Kept outside the try so that only exceptions from the mapping function are reported as
          // failure.
          result.success(intermediateResult);
        }), getFailureHandler(result));
        return result;
      }

      @Override
      public <ResultT> Async<ResultT> flatMap(Function<? super ItemT, Async<ResultT>> success) {
        final SimpleAsync<ResultT> result = new SimpleAsync<>();
        async.onResult(wrapHandler(item -> {
          Async<ResultT> intermediatePromise;
          try {
            intermediatePromise = success.apply(item);
          } catch (Throwable t) {
            result.failure(t);
            return;
          }
          // A null Async from the function counts as success with a null value; otherwise
          // Asyncs.delegate forwards the returned Async's outcome to result.
          if (intermediatePromise == null) {
            result.success(null);
          } else {
            Asyncs.delegate(intermediatePromise, result);
          }
        }), getFailureHandler(result));
        return result;
      }

      @Override
      public Async<ItemT> recover(Function<Throwable, ? extends ItemT> recoverFunction) {
        final SimpleAsync<ItemT> result = new SimpleAsync<>();
        async.onResult(wrapHandler(result::success), wrapHandler(t -> {
          ItemT recoverResult;
          try {
            recoverResult = recoverFunction.apply(t);
          } catch (Exception e) {
            result.failure(e);
            return;
          }
          // A null recovery value means no recovery: result fails with the original throwable t.
          if (recoverResult != null) {
            result.success(recoverResult);
          } else {
            result.failure(t);
          }
        }));
        return result;
      }

      // Source failures also go through the submitter before completing result.
      private <ResultT> Consumer<Throwable> getFailureHandler(final SimpleAsync<ResultT> result) {
        return wrapHandler(result::failure);
      }

      private <ResultT> Consumer<ResultT> wrapHandler(final Consumer<ResultT> handler) {
        return handlerWrapper.wrap(handler);
      }
    };
  }

  /**
   * Strategy for adapting a handler; handleThreadAware's version defers each call to the
   * submitter.
   */
  private interface HandlerWrapper {
    <ResultT> Consumer<ResultT> wrap(Consumer<ResultT> h);
  }

  private AsyncWrappers() {
  }
}
