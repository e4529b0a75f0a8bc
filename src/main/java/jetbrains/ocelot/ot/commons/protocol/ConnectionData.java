/*
 * Immutable record of a connection's id and its credentials, which JsonServiceContainer passes to
 * a service when it asks for that connection's port; toString combines both.
 */
package jetbrains.ocelot.ot.commons.protocol;

/**
 * What a server knows of one client connection.
 */
public class ConnectionData {
  private final ConnectionId myConnectionId;
  private final Credentials myCredentials;

  public ConnectionData(ConnectionId connectionId, Credentials credentials) {
    myConnectionId = connectionId;
    myCredentials = credentials;
  }

  public ConnectionId getConnectionId() {
    return myConnectionId;
  }

  public Credentials getCredentials() {
    return myCredentials;
  }

  @Override
  public String toString() {
    return "connection " + myConnectionId + " of " + myCredentials;
  }
}
