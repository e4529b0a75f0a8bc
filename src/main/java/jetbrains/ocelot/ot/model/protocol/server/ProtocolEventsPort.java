/*
 * Wraps both channels of a server port with an interceptor that hands each message name and its
 * arguments, as a list, to every listener in turn, with a flag saying whether it came in. The
 * input channel is wrapped once, on first request, and cached; the output channel is wrapped anew
 * each time it is set.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.Arrays;
import java.util.List;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.model.protocol.OtChannel;

/**
 * A port that tells its listeners of each message in either direction before passing it on.
 */
public class ProtocolEventsPort extends OtServerPortWrapper<OtServerPort> {
  /**
   * Held as handed in, so listeners added to this list later are told too.
   */
  private final List<ProtocolListener> myListeners;
  private OtChannel myInput;

  public ProtocolEventsPort(OtServerPort port, List<ProtocolListener> listeners) {
    super(port);
    myListeners = listeners;
  }

  @Override
  public OtChannel getInput() {
    // Caching the wrapper means repeated calls return one channel, and each incoming message is
    // reported once.
    if (myInput == null) {
      myInput = reporting(super.getInput(), true);
    }
    return myInput;
  }

  @Override
  public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
    super.setOutput(reporting(output, false), internalErrorHandler);
  }

  private OtChannel reporting(OtChannel channel, boolean incoming) {
    return ChannelInterceptor.wrap(channel, (message, args) -> {
      for (ProtocolListener listener : myListeners) {
        listener.onMessage(this, incoming, message, Arrays.asList(args));
      }
      return false;
    });
  }
}
