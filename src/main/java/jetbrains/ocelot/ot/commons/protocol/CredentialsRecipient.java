package jetbrains.ocelot.ot.commons.protocol;

/**
 * A service that is told the credentials of the connection it serves.
 */
public interface CredentialsRecipient {
  void setCredentials(Credentials credentials);
}
