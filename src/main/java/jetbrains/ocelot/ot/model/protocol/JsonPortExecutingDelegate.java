/*
 * Wraps a JSON port so that the wrapped port is reached through the event dispatch thread, with
 * the port obtained lazily from a supplier. Incoming messages pass through a channel delegate that
 * schedules each delivery on the EDT and fetches the real input channel on first use. Outgoing
 * messages are dropped once the wrapper is disposed, because the base class only schedules the
 * real close and messages can still arrive before it runs.
 */
package jetbrains.ocelot.ot.model.protocol;

import javax.annotation.Nonnull;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

public class JsonPortExecutingDelegate extends PortExecutingDelegate<JsonChannel> {

  /**
   * Volatile so that a dispose on one thread is seen by the output filter when it runs on another
   * thread.
   */
  private volatile boolean myDisposed = false;
  
  public JsonPortExecutingDelegate(Supplier<Port<JsonChannel, JsonChannel>> portSupplier, EventDispatchThread edt) {
    super(portSupplier, edt);
  }

  @Override
  protected JsonChannel createChannelDelegate(Supplier<JsonChannel> jsonChannelSupplier) {
    return new JsonChannelExecutingDelegate(jsonChannelSupplier, getEdt());
  }

  @Override
  public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
    super.setOutput(msg -> {
      if (myDisposed) return;
      output.messageReceived(msg);
    }, internalErrorHandler);
  }
  
  @Override
  public void dispose() {
    // Set before the base dispose so that output is silenced at once, not only when the scheduled
    // close runs.
    myDisposed = true;
    super.dispose();
  }

  private static class JsonChannelExecutingDelegate implements JsonChannel {

    private final EventDispatchThread edt;
    private final Supplier<JsonChannel> sourceSupplier;
    private JsonChannel source;

    private JsonChannelExecutingDelegate(@Nonnull Supplier<JsonChannel> sourceSupplier, EventDispatchThread edt) {
      this.sourceSupplier = sourceSupplier;
      this.edt = edt;
    }

    @Override
    public void messageReceived(JsonArray msg) {
      // The source is resolved inside the task, so the supplier is called on the EDT and only when
      // a delivery runs, not when the delegate is built.
      edt.schedule(() -> getSource().messageReceived(msg));
    }

    private JsonChannel getSource() {
      // Cached after the first call without locking; it is only reached from tasks scheduled on
      // the EDT.
      if (source == null) {
        source = sourceSupplier.get();
      }
      return source;
    }
  }
}
