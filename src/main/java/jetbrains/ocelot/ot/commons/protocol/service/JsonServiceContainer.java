/*
 * Serves several JSON services over one connection channel, indexing them by short name. openPort
 * returns a port for each connection: setOutput stores the outgoing channel and the error handler
 * and then sends the configuration. Each incoming message picks the named service's port, opening
 * it on first use, and that port's replies are wrapped with the service name. The port's own lock
 * guards its map of service ports, and its dispose closes every port it opened.
 */
package jetbrains.ocelot.ot.commons.protocol.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerChannel;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerMessage;

/**
 * The server's services on its connections. A connection's port first sends the configuration;
 * each message then goes to the service it names, whose port for that connection is opened on its
 * first message.
 */
public class JsonServiceContainer {
  private final Map<String, JsonService> myServices = new HashMap<>();
  private final JsonObject myConfiguration;

  public JsonServiceContainer(List<? extends JsonService> services, JsonObject configuration) {
    for (JsonService service : services) {
      // A later service with the same short name replaces an earlier one.
      myServices.put(service.getShortName(), service);
    }
    myConfiguration = configuration;
  }

  public Port<ServiceContainerChannel, ServiceContainerChannel> openPort(ConnectionData connectionData) {
    return new Port<ServiceContainerChannel, ServiceContainerChannel>() {
      private final Map<String, Port<JsonChannel, JsonChannel>> myPorts = new LinkedHashMap<>();
      private ServiceContainerChannel myOutput;
      private Consumer<Throwable> myErrorHandler;
      private boolean myDisposed;

      @Override
      public ServiceContainerChannel getInput() {
        return message -> {
          // An unknown service name throws IllegalArgumentException to the caller; after dispose
          // the message is dropped.
          Port<JsonChannel, JsonChannel> port = port(message.getServiceName());
          if (port != null) {
            port.getInput().messageReceived(message.getMessage());
          }
        };
      }

      /**
       * Null once the connection is disposed.
       */
      private synchronized Port<JsonChannel, JsonChannel> port(String name) {
        Port<JsonChannel, JsonChannel> port = myPorts.get(name);
        // Once the port is disposed its map is empty and no new ports are created, so every lookup
        // returns null.
        if (port == null && !myDisposed) {
          JsonService service = myServices.get(name);
          if (service == null) {
            throw new IllegalArgumentException("No service " + name);
          }
          port = service.jsonPortSupplier(connectionData).get();
          myPorts.put(name, port);
          // The output is captured when the service port opens, so setOutput must run before the
          // first incoming message.
          ServiceContainerChannel output = myOutput;
          port.setOutput(message -> output.messageReceived(new ServiceContainerMessage(name, message)), myErrorHandler);
        }
        return port;
      }

      @Override
      public void setOutput(ServiceContainerChannel output, Consumer<Throwable> internalErrorHandler) {
        synchronized (this) {
          myOutput = output;
          myErrorHandler = internalErrorHandler;
        }
        output.messageReceived(new ServiceContainerMessage(myConfiguration));
      }

      @Override
      public void dispose() {
        List<Port<JsonChannel, JsonChannel>> ports;
        synchronized (this) {
          // Set under the same lock as port(), so no service port can be opened after the snapshot
          // and escape disposal.
          myDisposed = true;
          ports = new ArrayList<>(myPorts.values());
          myPorts.clear();
        }
        // The ports are disposed after the lock is released, in the order they were opened, since
        // the map is a LinkedHashMap.
        for (Port<JsonChannel, JsonChannel> port : ports) {
          port.dispose();
        }
      }
    };
  }

  public void dispose() {
    for (JsonService service : myServices.values()) {
      service.dispose();
    }
  }
}
