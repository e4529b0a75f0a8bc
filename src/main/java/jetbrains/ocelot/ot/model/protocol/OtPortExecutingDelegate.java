/*
 * Port for the OT channel whose operations on the real port run through the event dispatch thread.
 * It is built either from a ready port or from a client whose port is fetched lazily. The input
 * side is wrapped in an OtChannelExecutingDelegate, so messages sent into the port are scheduled
 * on the EDT as well.
 */
package jetbrains.ocelot.ot.model.protocol;

import javax.annotation.Nonnull;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.protocol.client.Client;

public class OtPortExecutingDelegate extends PortExecutingDelegate<OtChannel> {

  public static Port<OtChannel, OtChannel> fromClient(Client client, EventDispatchThread edt) {
    return new OtPortExecutingDelegate(supplier(client), edt);
  }

  private static Supplier<Port<OtChannel, OtChannel>> supplier(Client client) {
    // client.getPort() is only evaluated when the base class runs its scheduled initialization,
    // not when fromClient is called.
    return () -> client.getPort();
  }

  public OtPortExecutingDelegate(@Nonnull Port<OtChannel, OtChannel> port, EventDispatchThread edt) {
    // A ready port is wrapped in a supplier that always returns it, so both constructors share the
    // lazy path.
    this(() -> port, edt);
  }

  private OtPortExecutingDelegate(Supplier<Port<OtChannel, OtChannel>> portSupplier, EventDispatchThread edt) {
    super(portSupplier, edt);
  }

  @Override
  protected OtChannel createChannelDelegate(Supplier<OtChannel> otChannelSupplier) {
    return new OtChannelExecutingDelegate(otChannelSupplier, getEdt());
  }
}
