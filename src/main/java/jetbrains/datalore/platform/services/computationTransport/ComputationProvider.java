/*
 * Starts a computation that links an input entity to an output entity on a given event dispatch
 * thread.
 */
package jetbrains.datalore.platform.services.computationTransport;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;

public interface ComputationProvider {
    /**
     * The returned Disposable is what the caller keeps in order to stop the computation later.
     */
    Disposable createComputation(EntityWrapper<?> inputContent,
                                 EntityWrapper<?> outputContent,
                                 EventDispatchThread edt);
}
