/*
 * Converts container messages to and from JSON array text. Parsing tells the two kinds apart by
 * the array's length. A one-element array is read as the configuration object. Any other array is
 * read as a service name at index 0 and a message array at index 1, so ["ot", [...]] becomes a
 * message of the "ot" service.
 */
package jetbrains.ocelot.ot.model.protocol.service;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.persister.Persister;

/**
 * Writes a service's message as {@code ["service", message]} and the configuration as
 * {@code [{...}]}.
 */
public class ServiceContainerMessagePersister implements Persister<ServiceContainerMessage> {
  @Override
  public ServiceContainerMessage deserialize(String value) {
    JsonArray json = (JsonArray) Json.parse(value);
    // Only length one means configuration; longer arrays use their first two elements and ignore
    // the rest, and wrong element types fail the casts.
    if (json.size() == 1) {
      return new ServiceContainerMessage((JsonObject) json.get(0));
    }
    return new ServiceContainerMessage(json.getString(0), json.getArray(1));
  }

  @Override
  public String serialize(ServiceContainerMessage message) {
    JsonArray json = new JsonArray();
    // A null service name marks a configuration message, as the configuration constructor leaves
    // it null.
    if (message.getServiceName() == null) {
      json.add(message.getConfiguration());
    } else {
      json.add(message.getServiceName());
      json.add(message.getMessage());
    }
    return json.toString();
  }
}
