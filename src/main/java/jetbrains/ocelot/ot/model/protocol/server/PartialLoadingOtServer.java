/*
 * Wraps a `BaseOtServer` so that each port it creates becomes a `PartialLoadingOtServerPort`.
 * Protocol listeners are taken out of the configuration given to the inner server and applied
 * instead around the wrapped ports, through `ProtocolEventsPort`.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;

public class PartialLoadingOtServer extends ExplicitOtServerWrapper implements DataHoldingOtServer {
  /**
   * Returns the given configuration unchanged when no listeners are configured. Otherwise it
   * returns a new `Configuration` built from it with the listeners removed, leaving the caller's
   * object as it was.
   */
  private static Configuration updateConfiguration(Configuration configuration) {
    if (!configuration.isConfigured(ServerParameters.PROTOCOL_LISTENERS)) {
      return configuration;
    }
    Configuration updated = new Configuration(configuration);
    updated.remove(ServerParameters.PROTOCOL_LISTENERS);
    return updated;
  }

  private final List<ProtocolListener> myPortsListeners = new ArrayList<>();

  public PartialLoadingOtServer(EntityContext model, Configuration configuration) {
    super(new BaseOtServer(model, updateConfiguration(configuration)));
    // Listeners are read from the caller's configuration, since the inner server's copy no longer
    // has them.
    myPortsListeners.addAll(configuration.get(ServerParameters.PROTOCOL_LISTENERS));
  }

  /**
   * The constructor passes a `BaseOtServer` to the superclass, which this cast relies on.
   */
  @Override
  protected BaseOtServer getWrappedServer() {
    return (BaseOtServer) super.getWrappedServer();
  }

  @Override
  protected OtServerPort wrapPort(OtServerPort wrappedServerPort) {
    // Assumes the inner server creates `BaseOtServerPort` instances.
    PartialLoadingOtServerPort port = new PartialLoadingOtServerPort((BaseOtServerPort) wrappedServerPort);
    // Adds the events wrapper only when there is at least one listener.
    return myPortsListeners.isEmpty()
      ? port
      : new ProtocolEventsPort(port, myPortsListeners);
  }

  @Override
  public boolean canUnload(EntityId rootId) {
    return getWrappedServer().canUnload(rootId);
  }

  @Override
  public ModelAware getModelAware() {
    return getWrappedServer().getModelAware();
  }
}
