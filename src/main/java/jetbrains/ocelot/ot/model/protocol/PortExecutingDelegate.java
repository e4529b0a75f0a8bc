/*
 * Base for ports that perform each operation on a wrapped port through the event dispatch thread.
 * The first getInput or setOutput schedules creation of the real port and at once returns an input
 * delegate that reaches the real input lazily. Errors are latched: the first failure is stored,
 * passed to the handler and then blocks all further scheduling. That failure is either an
 * EdtException from scheduling or an error the real port reports. Subclasses supply the input
 * delegate.
 */
package jetbrains.ocelot.ot.model.protocol;

import jetbrains.ocelot.base.edt.EdtException;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.protocol.io.Port;

abstract class PortExecutingDelegate<ChannelT> implements Port<ChannelT, ChannelT> {
  private final Supplier<Port<ChannelT, ChannelT>> myPortSupplier;
  private final EventDispatchThread myEdt;

  /**
   * Written and read only inside EDT tasks, which is why it is not volatile, unlike the fields
   * shared with callers.
   */
  private Port<ChannelT, ChannelT> myPort;
  private volatile ChannelT myInput;
  private volatile Throwable myInternalError;
  private volatile Consumer<Throwable> myInternalErrorHandler;

  PortExecutingDelegate(Supplier<Port<ChannelT, ChannelT>> portSupplier, EventDispatchThread edt) {
    myPortSupplier = portSupplier;
    myEdt = edt;
  }

  protected abstract ChannelT createChannelDelegate(Supplier<ChannelT> channelSupplier);

  protected final void execute(Runnable r) {
    // Once an error is latched, later work is dropped without notice.
    if (myInternalError == null) {
      try {
        myEdt.schedule(r);
      } catch (EdtException e) {
        myInternalError = e;
        // The handler is null if scheduling fails before setOutput; the error stays latched and is
        // delivered when setOutput is called.
        if (myInternalErrorHandler != null) {
          myInternalErrorHandler.accept(e);
        }
      }
    }
  }

  protected EventDispatchThread getEdt() {
    return myEdt;
  }

  @Override
  public ChannelT getInput() {
    lazyInit();
    return myInput;
  }

  @Override
  public void setOutput(ChannelT output, Consumer<Throwable> internalErrorHandler) {
    lazyInit();
    if (myInternalError != null) {
      internalErrorHandler.accept(myInternalError);
      return;
    }

    myInternalErrorHandler = internalErrorHandler;

    // The real port's error callback closes the port first and then reports only the first error,
    // so later errors are ignored.
    execute(() -> myPort.setOutput(output, item -> {
      closeInternally();
      if (myInternalError == null) {
        myInternalError = item;
        myInternalErrorHandler.accept(item);
      }
    }));
  }

  private void closeInternally() {
    if (isPortOpened()) {
      myPort.dispose();
      myPort = null;
    }
  }

  private boolean isPortOpened() {
    return myPort != null;
  }

  @Override
  public void dispose() {
    // Skips closing if the port was never initialized or has already failed; the close itself is
    // scheduled on the EDT.
    if (myInput != null && myInternalError == null) {
      execute(this::closeInternally);
    }
  }

  private void lazyInit() {
    if (myInput == null) {
      // Port creation is scheduled, but the input delegate is built at once; its supplier reads
      // myPort later, inside an EDT task.
      execute(() -> myPort = myPortSupplier.get());
      myInput = createInput();
    }
  }

  private ChannelT createInput() {
    return createChannelDelegate(() -> myPort.getInput());
  }
}
