/*
 * Routes a server port's input and output through an OtPortExecutingDelegate bound to the given
 * thread. The delegate is created on the first getInput or setOutput call.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.OtPortExecutingDelegate;

class ExplicitOtServerPort extends OtServerPortWrapper<OtServerPort> {
  private final EventDispatchThread myEdt;

  /**
   * Declared volatile so a delegate created on one thread is visible to others.
   */
  private volatile Port<OtChannel, OtChannel> myExecutingPortDelegate;

  ExplicitOtServerPort(OtServerPort port, EventDispatchThread edt) {
    super(port);
    myEdt = edt;
  }

  public OtChannel getInput() {
    lazyInit();

    return myExecutingPortDelegate.getInput();
  }

  public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
    lazyInit();

    myExecutingPortDelegate.setOutput(output, internalErrorHandler);
  }

  @Override
  public void dispose() {
    // Disposes only the delegate, and only if it was ever created; before any input or output use,
    // this does nothing.
    if (myExecutingPortDelegate != null) {
      myExecutingPortDelegate.dispose();
    }
  }

  private void lazyInit() {
    if (myExecutingPortDelegate == null) {
      myExecutingPortDelegate = new OtPortExecutingDelegate(getPort(), myEdt);
    }
  }
}
