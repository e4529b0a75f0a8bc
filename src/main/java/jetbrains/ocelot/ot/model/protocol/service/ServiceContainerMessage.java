package jetbrains.ocelot.ot.model.protocol.service;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonObject;

/**
 * One message on a services connection: either a message of the named service, or the
 * configuration that the server sends when the connection opens.
 */
public class ServiceContainerMessage {
  private final String myServiceName;
  private final JsonArray myMessage;
  private final JsonObject myConfiguration;

  /**
   * A service message; its configuration is null.
   */
  public ServiceContainerMessage(String serviceName, JsonArray message) {
    this(serviceName, message, null);
  }

  /**
   * The configuration message. Its service name is null, and that null is what tells the two kinds
   * apart.
   */
  public ServiceContainerMessage(JsonObject configuration) {
    this(null, null, configuration);
  }

  private ServiceContainerMessage(String serviceName, JsonArray message, JsonObject configuration) {
    myServiceName = serviceName;
    myMessage = message;
    myConfiguration = configuration;
  }

  /**
   * Null for the configuration.
   */
  public String getServiceName() {
    return myServiceName;
  }

  public JsonArray getMessage() {
    return myMessage;
  }

  public JsonObject getConfiguration() {
    return myConfiguration;
  }

  @Override
  public String toString() {
    return myServiceName == null ? "config " + myConfiguration : myServiceName + ": " + myMessage;
  }
}
