/*
 * Server port that hands credentials, connection id, connection data, input and output wiring to a
 * wrapped port. Subclasses can override single behaviours while keeping the wrapped port's
 * connection.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.model.protocol.OtChannel;

public class OtServerPortWrapper<WrappedPortT extends OtServerPort> extends OtServerPort {
  private final WrappedPortT myPort;

  /**
   * The base port is built from the wrapped port's connection data, so both share it.
   */
  public OtServerPortWrapper(WrappedPortT port) {
    super(port.getConnectionData());
    myPort = port;
  }

  public final WrappedPortT getPort() {
    return myPort;
  }

  @Override
  public Credentials getCredentials() {
    return myPort.getCredentials();
  }

  @Override
  public ConnectionId getConnectionId() {
    return myPort.getConnectionId();
  }

  @Override
  public ConnectionData getConnectionData() {
    return myPort.getConnectionData();
  }

  @Override
  public OtChannel getInput() {
    return myPort.getInput();
  }

  @Override
  public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
    myPort.setOutput(output, internalErrorHandler);
  }

  /**
   * Disposes the wrapped port before running this wrapper's own base disposal.
   */
  @Override
  public void dispose() {
    myPort.dispose();
    super.dispose();
  }
}
