/*
 * Pairs a non-null object with a Registration, so removing this reference also removes that
 * registration and drops the object, after which get throws IllegalStateException. removeAfter
 * ties this removal to the end of an async operation.
 */
package jetbrains.datalore.platform.services.util;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.registration.Registration;

public class RegisteredRef<ObjectT> extends Registration implements Supplier<ObjectT> {
  private ObjectT myObject;
  private final Registration myRegistration;

  public RegisteredRef(ObjectT object, Registration reg) {
    if (object == null) {
      throw new IllegalArgumentException("Object has to be non-null.");
    }

    myObject = object;
    myRegistration = reg;
  }

  @Override
  protected void doRemove() {
    myRegistration.remove();
    myObject = null;
  }

  @Override
  public ObjectT get() {
    if (myObject != null) {
      return myObject;
    }
    throw new IllegalStateException("Registered reference was removed.");
  }

  /**
   * Removes this reference once the supplied async finishes with any result, or at once if the
   * supplier throws, rethrowing that exception.
   */
  public <ResultT> Async<ResultT> removeAfter(Supplier<Async<ResultT>> asyncSupplier) {
    try {
      Async<ResultT> async = asyncSupplier.get();
      Asyncs.onAnyResult(async, this::remove);
      return async;
    } catch (RuntimeException e) {
      remove();
      throw e;
    }
  }
}
