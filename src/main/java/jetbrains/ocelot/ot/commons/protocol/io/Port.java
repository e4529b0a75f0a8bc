/*
 * A two-sided endpoint that exposes an input for its peer, accepts an output together with an
 * internal-error handler, and can be disposed.
 */
package jetbrains.ocelot.ot.commons.protocol.io;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Disposable;

public interface Port<InputT, OutputT> extends Disposable {
  InputT getInput();
  void setOutput(OutputT output, Consumer<Throwable> internalErrorHandler);
}
