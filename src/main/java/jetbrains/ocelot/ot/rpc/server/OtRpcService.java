/*
 * Hosts a set of RPC services behind a JSON channel service, building fresh service instances for
 * each connection and wiring them to a per-connection port. Services must be registered before any
 * connection; the first jsonPortSupplier call marks the service started, after which register
 * throws. Each port decodes incoming arrays through an RpcServer, which looks services up by name
 * in that connection's map and sends replies back through the port's output. Busy events feed one
 * registry whose predicate lets every RpcServer reject calls to busy services.
 */
package jetbrains.ocelot.ot.rpc.server;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Predicate;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.ot.commons.ThreadSafeProperty;
import jetbrains.ocelot.ot.commons.busy.BusyRegistry;
import jetbrains.ocelot.ot.commons.busy.ServiceBusyEvent;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.CredentialsRecipient;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.commons.protocol.json.NullJsonChannel;
import jetbrains.ocelot.ot.commons.protocol.service.JsonService;
import jetbrains.ocelot.ot.rpc.CallId;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.RpcServiceFactory;
import jetbrains.ocelot.ot.rpc.client.RpcServiceWithConnectionStatus;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceConstants;

public class OtRpcService extends JsonService implements EventHandler<ServiceBusyEvent> {
  private static final Logger LOG = Logger.getLogger(OtRpcService.class.getName());
  private final String myServiceName;
  private final boolean mySupportAnonymous;
  private final RpcServiceCaller myCaller;
  private final RpcServiceBuilder myRpcServiceBuilder;
  private final BusyRegistry myBusyRegistry;
  private final Predicate<String> myPortsBusyPredicate;
  private final ServerRpcPersistentContext myContext;
  /**
   * Set on the first connection and never reset; volatile so register on another thread sees it.
   */
  private volatile boolean myStarted = false;

  public OtRpcService(ServerRpcPersistentContext context) {
    this(false, context);
  }

  public OtRpcService(boolean supportAnonymous, ServerRpcPersistentContext context) {
    this(RpcServiceConstants.SERVICE_SHORT_NAME, context, supportAnonymous);
  }

  public OtRpcService(String name, ServerRpcPersistentContext context, boolean supportAnonymous) {
    mySupportAnonymous = supportAnonymous;
    myServiceName = name;
    myContext = context;
    myCaller = new RpcServiceCaller(context);
    myRpcServiceBuilder = new RpcServiceBuilder();
    myBusyRegistry = new BusyRegistry();
    // One predicate is shared by all ports, so a busy event received here affects every open
    // connection.
    myPortsBusyPredicate = serviceName -> myBusyRegistry.isBusy(serviceName);
  }

  public <ServiceT extends RpcService> void register(RpcServiceFactory<ServiceT> rpcServiceFactory) {
    if (myStarted) {
      throw new RuntimeException("Add RPC service on the fly, " + rpcServiceFactory.getServiceInterface());
    }
    // The factory's persisters go into the context shared by every connection, so they apply to
    // all calls.
    rpcServiceFactory.registerPersisters(myContext);
    myRpcServiceBuilder.register(rpcServiceFactory.getServiceInterface(), rpcServiceFactory::createService);
  }

  public <ServiceT extends RpcService> void register(Class<ServiceT> serviceClass, Supplier<ServiceT> supplier) {
    if (myStarted) {
      throw new RuntimeException("Add RPC service on the fly, " + serviceClass);
    }
    myRpcServiceBuilder.register(serviceClass, supplier);
  }

  @Override
  public void onEvent(ServiceBusyEvent event) {
    myBusyRegistry.onEvent(event);
  }

  @Override
  public String getShortName() {
    return myServiceName;
  }

  @Override
  protected Supplier<Port<JsonChannel, JsonChannel>> jsonPortSupplier(ConnectionData connectionData) {
    // Set before any check, so even a rejected anonymous connection blocks later registration.
    myStarted = true;
    final Credentials credentials = connectionData.getCredentials();
    // A rejected anonymous connection gets a port whose input is a NullJsonChannel and whose
    // setOutput and dispose do nothing, so no RpcServer is created for it.
    if (credentials == Credentials.ANONYMOUS && !mySupportAnonymous) {
      LOG.warning("Anonymous users are not supported, connectionId=" + connectionData.getConnectionId());
      return () -> new Port<JsonChannel, JsonChannel>() {
        @Override
        public JsonChannel getInput() {
          return new NullJsonChannel();
        }

        @Override
        public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {

        }

        @Override
        public void dispose() {

        }
      };
    }

    // A fresh instance of every registered service is built per connection, with no call id, and
    // receives the connection's credentials when it implements CredentialsRecipient.
    final Map<String, RpcService> services = new HashMap<>();
    for (String serviceName : myRpcServiceBuilder.getServiceNames()) {
      RpcService service = myRpcServiceBuilder.build(null, serviceName);
      if (service instanceof CredentialsRecipient) {
        ((CredentialsRecipient) service).setCredentials(credentials);
      }
      services.put(serviceName, service);
    }
    // The map is built once here, so every port this supplier creates shares the same service
    // instances.
    return () -> new MyPort("[" + getShortName() + "] " + connectionData, services, myPortsBusyPredicate, myCaller);
  }

  @Override
  public void dispose() {
  }

  /**
   * Port for one connection: input feeds an RpcServer and output receives its replies. myLock
   * guards output and error handler, which setOutput and dispose write while replies may be sent
   * from the threads that complete service calls.
   */
  private static class MyPort implements Port<JsonChannel, JsonChannel> {

    private final String myInfo;
    private final JsonChannel myInput;
    /**
     * Handed to every service that tracks connection status; true from setOutput until dispose.
     */
    private final Property<Boolean> myConnected = new ThreadSafeProperty<>(false);
    private final Object myLock = new Object();
    private JsonChannel myOutput;
    private Consumer<Throwable> myInternalErrorHandler;

    MyPort(String info, Map<String, RpcService> services, Predicate<String> busyPredicate, RpcServiceCaller caller) {
      myInfo = info;
      initServices(services);
      RpcServer rpcServer = new RpcServer(caller) {
        @Override
        protected RpcService getService(CallId callId, String serviceName) {
          // Lookup is by name only and ignores the call id; an unknown name yields null, which
          // RpcServer turns into a failure reply.
          return services.get(serviceName);
        }

        @Override
        protected void send(JsonArray message) {
          synchronized (myLock) {
            // Replies produced before setOutput are dropped because output is still null.
            if (myOutput != null) {
              myOutput.messageReceived(message);
            }
          }
        }
      };
      rpcServer.setBusyPredicate(busyPredicate);
      // Any exception escaping the server is logged and passed to the handler given in setOutput,
      // read under the lock; before setOutput there is no handler and the error is only logged.
      myInput = (message) -> {
        try {
          rpcServer.onReceive(message);
        } catch (Throwable t) {
          LOG.log(Level.WARNING, myInfo + ": exception while processing message=" + message, t);
          Consumer<Throwable> handler;
          synchronized (myLock) {
            handler = myInternalErrorHandler;
          }
          if (handler == null) {
            LOG.severe(myInfo + ": no internal error handler");
          } else {
            handler.accept(t);
          }
        }
      };
    }

    private void initServices(Map<String, RpcService> services) {
      for (RpcService service : services.values()) {
        if (service instanceof RpcServiceWithConnectionStatus) {
          ((RpcServiceWithConnectionStatus) service).setConnected(myConnected);
        }
      }
    }

    @Override
    public JsonChannel getInput() {
      return myInput;
    }

    @Override
    public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
      synchronized (myLock) {
        // Output can be set once; after dispose it holds a NullJsonChannel, so a later setOutput
        // throws as well.
        if (myOutput != null) {
          throw new IllegalStateException(myInfo + ": output is already set");
        }
        myOutput = output;
        myInternalErrorHandler = internalErrorHandler;
      }
      myConnected.set(true);
    }

    @Override
    public void dispose() {
      synchronized (myLock) {
        // Output is replaced with a NullJsonChannel rather than set to null, so later replies go
        // there instead of being dropped, and setOutput can no longer succeed.
        myOutput = new NullJsonChannel();
      }
      myConnected.set(false);
    }
  }

}
