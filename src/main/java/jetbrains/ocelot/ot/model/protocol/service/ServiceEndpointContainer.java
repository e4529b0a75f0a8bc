package jetbrains.ocelot.ot.model.protocol.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.ot.commons.ThreadSafeProperty;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.configuration.ConfigurationParameter;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceEndpoint;

/**
 * The client's services over its connections. When a connection opens, each added service gets its
 * port; when the server's configuration arrives, the configurable services are built from it and
 * get theirs. A later connection that brings the same configuration opens ports of the services
 * already built for it; a changed configuration disposes them and builds new ones.
 */
public class ServiceEndpointContainer {
  /**
   * The settings that the server sent.
   */
  public static final ConfigurationParameter<JsonObject> SETTINGS = new ConfigurationParameter<JsonObject>() {
    // The default is a new empty settings object.
    @Override
    public boolean hasDefaultValue() {
      return true;
    }

    @Override
    public JsonObject createDefaultValue() {
      return new JsonObject();
    }
  };

  private final List<JsonServiceEndpoint> myServices = new ArrayList<>();
  private final List<Function<Configuration, ? extends JsonServiceEndpoint>> myConfigurableServices = new ArrayList<>();
  /**
   * Null until a server first sends its settings.
   */
  private final ThreadSafeProperty<Configuration> myConfig = new ThreadSafeProperty<>(null);
  private final List<JsonServiceEndpoint> myConfigured = new ArrayList<>();
  /**
   * The text of the settings the current configured services were built for.
   */
  private String myConfiguredSettings;

  public void addService(JsonServiceEndpoint endpoint) {
    myServices.add(endpoint);
  }

  public void addConfigurableService(Function<Configuration, ? extends JsonServiceEndpoint> factory) {
    myConfigurableServices.add(factory);
  }

  /**
   * The configuration of the current connection; it changes each time a server sends one.
   */
  public ReadableProperty<Configuration> config() {
    return myConfig;
  }

  public Port<ServiceContainerChannel, ServiceContainerChannel> openPort() {
    return new ContainerPort();
  }

  /**
   * The configurable services for the configuration: those built for the same settings before, or
   * new ones.
   */
  private synchronized List<JsonServiceEndpoint> configuredServices(Configuration configuration) {
    // Settings are compared by their JSON text. The first call always builds, since the stored
    // text starts null. Synchronized because several connections' ports may ask at once.
    String settings = configuration.get(SETTINGS).toString();
    if (!settings.equals(myConfiguredSettings)) {
      // The old services are disposed before any new one is built.
      myConfigured.forEach(JsonServiceEndpoint::dispose);
      myConfigured.clear();
      for (Function<Configuration, ? extends JsonServiceEndpoint> factory : myConfigurableServices) {
        myConfigured.add(factory.apply(configuration));
      }
      myConfiguredSettings = settings;
    }
    // A copy, so the caller can open ports without holding the lock while another connection
    // rebuilds the list.
    return new ArrayList<>(myConfigured);
  }

  /**
   * An error that a new connection would not mend, such as a message for a service that this
   * client does not have.
   */
  public static class FatalEndpointException extends RuntimeException {
    public FatalEndpointException(String message) {
      super(message);
    }
  }

  private class ContainerPort implements Port<ServiceContainerChannel, ServiceContainerChannel> {
    private final Map<String, Port<JsonChannel, JsonChannel>> myPorts = new LinkedHashMap<>();
    private ServiceContainerChannel myOutput;
    private Consumer<Throwable> myErrorHandler;

    @Override
    public ServiceContainerChannel getInput() {
      return message -> {
        // A null service name marks the configuration message.
        if (message.getServiceName() == null) {
          configure(message.getConfiguration());
          return;
        }
        Port<JsonChannel, JsonChannel> port;
        // The lookup runs under the lock, but delivery runs outside it, so a service's handling
        // never holds this port's lock.
        synchronized (this) {
          port = myPorts.get(message.getServiceName());
        }
        if (port == null) {
          // Thrown to whoever delivered the message, because a new connection would not mend it.
          throw new FatalEndpointException("No service " + message.getServiceName());
        }
        port.getInput().messageReceived(message.getMessage());
      };
    }

    @Override
    public void setOutput(ServiceContainerChannel output, Consumer<Throwable> internalErrorHandler) {
      // Stored before any port opens, so open hands each port this output and handler.
      synchronized (this) {
        myOutput = output;
        myErrorHandler = internalErrorHandler;
      }
      // Only the plain services open here. The configurable ones wait for the server's
      // configuration.
      for (JsonServiceEndpoint service : myServices) {
        open(service);
      }
    }

    private void configure(JsonObject settings) {
      Configuration configuration = new Configuration().put(SETTINGS, settings);
      // Ports open before config() changes, so its listeners find the services already connected.
      for (JsonServiceEndpoint service : configuredServices(configuration)) {
        open(service);
      }
      myConfig.set(configuration);
    }

    private void open(JsonServiceEndpoint service) {
      String name = service.getShortName();
      Port<JsonChannel, JsonChannel> port = service.openJsonPort();
      ServiceContainerChannel output;
      Consumer<Throwable> errorHandler;
      synchronized (this) {
        // A second port under the same name replaces the first, and the first is disposed. This is
        // how a repeated configuration on one connection drops its earlier ports.
        Port<JsonChannel, JsonChannel> old = myPorts.put(name, port);
        if (old != null) {
          old.dispose();
        }
        // Read under the lock but used outside it, so wiring the port does not hold the lock.
        output = myOutput;
        errorHandler = myErrorHandler;
      }
      // Each outgoing message is tagged with the service name to share the connection's channel.
      port.setOutput(message -> output.messageReceived(new ServiceContainerMessage(name, message)), errorHandler);
    }

    @Override
    public void dispose() {
      List<Port<JsonChannel, JsonChannel>> ports;
      synchronized (this) {
        // The ports are taken and the map is cleared under the lock, and they are disposed outside
        // it. After this, incoming service messages raise FatalEndpointException.
        ports = new ArrayList<>(myPorts.values());
        myPorts.clear();
      }
      for (Port<JsonChannel, JsonChannel> port : ports) {
        port.dispose();
      }
    }
  }
}
