/*
 * Static helpers for wiring and adapting Port pairs. connect cross-links two ports so that each
 * port's output is the other's input. map adapts the types on both sides, and endpoint attaches a
 * callback and hands back the input. The two source factories build ports from a fixed input or
 * from a holder that the output is stored into. wrapWithEdt defers every operation to an event
 * dispatch thread, and mock does nothing.
 */
package jetbrains.ocelot.ot.commons.protocol.io;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.ot.commons.protocol.StringChannel;

public final class Ports {

  public static <InputT, OutputT> void connect(final Port<InputT, OutputT> port1, final Port<OutputT, InputT> port2) {
    // Shared by both ports, so an internal error reported by either one disposes both.
    final Consumer<Throwable> internalErrorHandler = error -> {
      port1.dispose();
      port2.dispose();
    };
    port1.setOutput(port2.getInput(), internalErrorHandler);
    port2.setOutput(port1.getInput(), internalErrorHandler);
  }

  public static <InputT, OutputT, TargetInputT, TargetOutputT> Port<TargetInputT, TargetOutputT> map(final Function<InputT, TargetInputT> inputTransformer, final Function<TargetOutputT, OutputT> outputTransformer, final Port<InputT, OutputT> port) {
    return new Port<TargetInputT, TargetOutputT>() {
      @Override
      public TargetInputT getInput() {
        // The wrapped port's input is read and transformed on every call, not just once.
        return inputTransformer.apply(port.getInput());
      }

      @Override
      public void setOutput(TargetOutputT output, Consumer<Throwable> internalErrorHandler) {
        port.setOutput(outputTransformer.apply(output), internalErrorHandler);
      }

      @Override
      public void dispose() {
        port.dispose();
      }
    };
  }

  /**
   * Sets the output before reading the input, so the port is wired to the callback before the
   * caller can send anything through it.
   */
  public static <InputT, OutputT> InputT endpoint(final OutputT callback, final Consumer<Throwable> errorHandler, final Port<InputT, OutputT> port) {
    port.setOutput(callback, errorHandler);
    return port.getInput();
  }

  public static <InputT, OutputT> Port<InputT, OutputT> source(final InputT input, final Consumer<OutputT> connectionHandler, final Consumer<Port<InputT, OutputT>> disposeHandler) {
    return new Port<InputT, OutputT>() {
      @Override
      public InputT getInput() {
        return input;
      }

      @Override
      public void setOutput(OutputT output, Consumer<Throwable> internalErrorHandler) {
        // The internal error handler is ignored; only the output is forwarded to
        // connectionHandler.
        connectionHandler.accept(output);
      }

      @Override
      public void dispose() {
        disposeHandler.accept(this);
      }
    };
  }

  public static <InputT, OutputT> Port<InputT, OutputT> source(final Function<Value<OutputT>, InputT> inputTransformer, final Consumer<Port<InputT, OutputT>> disposeHandler) {
    // Holds the output once setOutput runs. The transformer receives the holder itself, so an
    // input built before the connection can still reach the output later.
    final Value<OutputT> targetOutput = new Value<>();
    return new Port<InputT, OutputT>() {
      @Override
      public InputT getInput() {
        return inputTransformer.apply(targetOutput);
      }

      @Override
      public void setOutput(OutputT output, Consumer<Throwable> internalErrorHandler) {
        targetOutput.set(output);
      }

      @Override
      public void dispose() {
        disposeHandler.accept(this);
      }
    };
  }

  public static Port<StringChannel, StringChannel> wrapWithEdt(final Port<StringChannel, StringChannel> port, final EventDispatchThread edt) {
    // Each message is handed over on the dispatch thread, and port.getInput() is read there at
    // delivery time.
    final StringChannel inputChannel = msg -> edt.schedule(() -> port.getInput().messageReceived(msg));
    return new Port<StringChannel, StringChannel>() {
      @Override
      public StringChannel getInput() {
        return inputChannel;
      }

      @Override
      public void setOutput(StringChannel output, Consumer<Throwable> internalErrorHandler) {
        // Output wiring, like disposal below, also runs on the dispatch thread, in the same way as
        // incoming messages.
        edt.schedule(() -> port.setOutput(output, internalErrorHandler));
      }

      @Override
      public void dispose() {
        edt.schedule(port::dispose);
      }
    };
  }

  public static <InputT, OutputT> Port<InputT, OutputT> mock() {
    return new Port<InputT, OutputT>() {
      @Override
      public InputT getInput() {
        // Returns a null input and ignores both the output and disposal.
        return null;
      }

      @Override
      public void setOutput(OutputT output, Consumer<Throwable> internalErrorHandler) {
      }

      @Override
      public void dispose() {
      }
    };
  }

  private Ports() {
  }
}
