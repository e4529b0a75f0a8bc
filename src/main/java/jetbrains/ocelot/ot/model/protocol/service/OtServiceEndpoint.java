/*
 * Offers the client's OT port as a JSON service. openJsonPort builds a supplier that wraps the
 * client's port for JSON with a new client id compressor. It hands that supplier to either a
 * throttling port or an executing delegate, both bound to the given event dispatch thread. The
 * throttle values are read at each open from the configuration given at construction.
 */
package jetbrains.ocelot.ot.model.protocol.service;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceEndpoint;
import jetbrains.ocelot.ot.model.ot.persistence.id.DefaultClientIdCompressorSupplier;
import jetbrains.ocelot.ot.model.protocol.JsonPortExecutingDelegate;
import jetbrains.ocelot.ot.model.protocol.ThrottlingJsonPort;
import jetbrains.ocelot.ot.model.protocol.client.Client;
import jetbrains.ocelot.ot.model.protocol.json.OtChannelJsonPortWrapper;

/**
 * An OT client's port carried as JSON under a service name, run on the client's event dispatch
 * thread. A throttled endpoint takes incoming messages in bursts of {@code runLimit} ms with pauses
 * of {@code runDelay} ms, as the server's settings give them.
 */
public class OtServiceEndpoint extends JsonServiceEndpoint {
  /**
   * The name used by the short constructor, which also makes the endpoint unthrottled.
   */
  public static final String SERVICE_SHORT_NAME = "ot";

  private final String myName;
  private final Client myClient;
  private final Configuration myConfiguration;
  private final EventDispatchThread myEdt;
  private final boolean myThrottled;

  public OtServiceEndpoint(Client client, Configuration configuration, EventDispatchThread edt) {
    this(SERVICE_SHORT_NAME, client, configuration, edt, false);
  }

  public OtServiceEndpoint(String name, Client client, Configuration configuration, EventDispatchThread edt, boolean throttled) {
    myName = name;
    myClient = client;
    myConfiguration = configuration;
    myEdt = edt;
    myThrottled = throttled;
  }

  @Override
  public String getShortName() {
    return myName;
  }

  @Override
  public Port<JsonChannel, JsonChannel> openJsonPort() {
    // Each call of the supplier wraps the client's port anew, with its own compressor.
    Supplier<Port<JsonChannel, JsonChannel>> port = () -> new OtChannelJsonPortWrapper(myClient.getPort(), new DefaultClientIdCompressorSupplier().get());
    if (myThrottled) {
      // SETTINGS defaults to an empty JSON object, so when no settings were put, both values fall
      // back to 50 and 20.
      JsonObject settings = myConfiguration.get(ServiceEndpointContainer.SETTINGS);
      return new ThrottlingJsonPort(port, myEdt, setting(settings, "runLimit", 50), setting(settings, "runDelay", 20));
    }
    return new JsonPortExecutingDelegate(port, myEdt);
  }

  private static int setting(JsonObject settings, String name, int defaultValue) {
    // A missing key gives the default: settings {"runLimit": 100} yield a run limit of 100 and a
    // delay of 20.
    return settings.get(name) == null ? defaultValue : settings.getInt(name);
  }
}
