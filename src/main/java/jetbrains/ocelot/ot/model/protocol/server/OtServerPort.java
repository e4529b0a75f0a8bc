package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.protocol.OtChannel;

/**
 * The server end of one client connection: the client sends to its input, the server answers
 * through the output the client sets.
 */
public abstract class OtServerPort implements Port<OtChannel, OtChannel> {
  /**
   * Fixed for the port's life; the connection id and credentials are read from it.
   */
  private final ConnectionData myConnectionData;

  protected OtServerPort(ConnectionData connectionData) {
    myConnectionData = connectionData;
  }

  public ConnectionData getConnectionData() {
    return myConnectionData;
  }

  public ConnectionId getConnectionId() {
    return myConnectionData.getConnectionId();
  }

  public Credentials getCredentials() {
    return myConnectionData.getCredentials();
  }

  /**
   * Holds nothing to release. Subclasses that hold resources override this and call it.
   */
  @Override
  public void dispose() {
  }
}
