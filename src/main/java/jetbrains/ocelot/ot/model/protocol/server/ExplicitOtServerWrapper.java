/*
 * Decorates another ExplicitOtServer and shares its thread. Opening a port goes through the inner
 * server's doOpenClientPort and then wrapPort. Start, close, kill, load state, persistence and
 * busy handlers are forwarded to the inner server.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.busy.BusyEvent;
import jetbrains.ocelot.ot.commons.busy.LoadState;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.model.entity.EntityId;

public abstract class ExplicitOtServerWrapper extends ExplicitOtServer {
  private final ExplicitOtServer myServer;

  protected ExplicitOtServerWrapper(ExplicitOtServer server) {
    // Sharing the inner server's thread keeps ports wrapped by this server on the same thread as
    // the inner server's work.
    super(server.getEdt());
    myServer = server;
  }

  protected ExplicitOtServer getWrappedServer() {
    return myServer;
  }

  protected abstract OtServerPort wrapPort(OtServerPort port);

  @Override
  protected final OtServerPort doOpenClientPort(ConnectionData data) {
    // Calls the inner doOpenClientPort rather than openClientPort, so the port gets its thread
    // wrapper once, from this wrapper's own openClientPort.
    return wrapPort(getWrappedServer().doOpenClientPort(data));
  }

  @Override
  protected void doStart() {
    getWrappedServer().start();
  }

  @Override
  protected void doClose() {
    getWrappedServer().close();
  }

  @Override
  protected void doKill() {
    getWrappedServer().kill();
  }

  @Override
  public LoadState getLoadState() {
    return getWrappedServer().getLoadState();
  }

  @Override
  public Async<Void> ensurePersisted(EntityId rootId) {
    return getWrappedServer().ensurePersisted(rootId);
  }

  @Override
  public Registration addHandler(EventHandler<? super BusyEvent> handler) {
    return getWrappedServer().addHandler(handler);
  }

  @Override
  public String toString() {
    return getClass().getName() + '[' + getWrappedServer() + ']';
  }
}
