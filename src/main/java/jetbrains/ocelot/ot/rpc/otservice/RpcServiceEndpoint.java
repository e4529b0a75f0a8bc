/*
 * Exposes an RpcClient as a JSON service endpoint that can open one port at a time. The client
 * sends through the output channel of the current port, and the port's input channel forwards each
 * incoming message to onReceive. Setting the port's output marks the endpoint connected, which
 * flushes queued calls. Disposing the port cancels outstanding calls and marks it disconnected,
 * after which a new port may be opened.
 */
package jetbrains.ocelot.ot.rpc.otservice;

import java.util.logging.Logger;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.ot.commons.ThreadSafeProperty;
import jetbrains.ocelot.ot.commons.TransportException;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceEndpoint;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.RpcClient;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainer;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainerFactory;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainerImpl;

public class RpcServiceEndpoint extends JsonServiceEndpoint {
  private static final Logger LOG = Logger.getLogger(RpcServiceEndpoint.class.getName());

  private static RpcServiceContainerFactory defaultContainerFactory() {
    // The default container ignores the credentials.
    return (rpcClient, connected, credentials) -> new RpcServiceContainerImpl(rpcClient, connected);
  }

  private final String myServiceName;
  private final RpcClient myRpcClient;
  private final Object myLock = new Object();
  /**
   * Current port, or null when none is open; read and written under myLock, including from the
   * client's doSend.
   */
  private MyPort myPort;
  /**
   * Starts false, so calls made before any output is set are queued by the RpcClient.
   */
  private final ThreadSafeProperty<Boolean> myConnected = new ThreadSafeProperty<Boolean>(false);
  private final RpcServiceContainer myServiceContainer;

  public RpcServiceEndpoint(ClientRpcPersistentContext ctx) {
    this(ctx, Credentials.ANONYMOUS, defaultContainerFactory());
  }

  public RpcServiceEndpoint(ClientRpcPersistentContext ctx, Credentials credentials, RpcServiceContainerFactory containerFactory) {
    this(RpcServiceConstants.SERVICE_SHORT_NAME, ctx, credentials, containerFactory);
  }

  public RpcServiceEndpoint(String serviceName, ClientRpcPersistentContext ctx, Credentials credentials) {
    this(serviceName, ctx, credentials, defaultContainerFactory());
  }

  public RpcServiceEndpoint(String serviceName, ClientRpcPersistentContext ctx, Credentials credentials, RpcServiceContainerFactory containerFactory) {
    myServiceName = serviceName;
    myRpcClient = new RpcClient(myConnected, ctx) {
      @Override
      protected void doSend(JsonArray message) {
        JsonChannel output;
        // Only the output reference is taken under the lock; the channel call itself runs outside
        // it.
        synchronized (myLock) {
          output = myPort == null ? null : myPort.myOutput;
        }
        // With no open port or no output set yet, the call is failed with "port closed" instead of
        // being queued.
        if (output != null) {
          output.messageReceived(message);
        } else {
          onFailure(message, new TransportException("port closed"));
        }
      }
    };
    myServiceContainer = containerFactory.createContainer(myRpcClient, myConnected, credentials);
  }

  @Override
  public String getShortName() {
    return myServiceName;
  }

  @Override
  public Port<JsonChannel, JsonChannel> openJsonPort()  {
    MyPort port;
    synchronized (myLock) {
      // Only one port may exist at a time; MyPort.dispose clears it so another can be opened.
      if (myPort != null) {
        throw new IllegalStateException("port is already opened");
      }
      myPort = new MyPort();
      port = myPort;
    }
    return port;
  }

  public ReadableProperty<Boolean> connected() {
    return myConnected;
  }

  public RpcServiceContainer getServiceContainer() {
    return myServiceContainer;
  }

  @Override
  public void dispose() {
    // The client is disposed first, so its connected handler is already removed when the property
    // turns false; a second endpoint dispose throws from RpcClient.dispose.
    myRpcClient.dispose();
    setConnected(false);
  }

  private void setConnected(Boolean connected) {
    myConnected.set(connected);
  }

  private class MyPort implements Port<JsonChannel, JsonChannel> {
    private final JsonChannel myInput;
    /**
     * Volatile and also written under myLock; once true, setOutput is ignored.
     */
    private volatile boolean myDisposed = false;
    private JsonChannel myOutput;

    MyPort() {
      myInput = new JsonChannel() {
        public void messageReceived(JsonArray message) {
          myRpcClient.onReceive(message);
        }
      };
    }

    @Override
    public JsonChannel getInput() {
      return myInput;
    }

    @Override
    public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
      synchronized (myLock) {
        if (myDisposed) {
          LOG.warning(myServiceName + ": ignore setting output for already disposed port");
          return;
        }
        if (myOutput != null) {
          throw new IllegalStateException("Output is already set");
        }
        myOutput = output;
      }
      // Outside the lock, so connected handlers, including the client's flush through doSend, run
      // without it held.
      setConnected(true);
    }

    @Override
    public void dispose() {
      synchronized (myLock) {
        // Ignores a repeated dispose or a port that was already replaced, so a stale port cannot
        // clear a newer one.
        if (myPort != this) return;
        myDisposed = true;
        myOutput = null;
        myPort = null;
      }
      // Outstanding calls can no longer be answered through this port, so each is failed with a
      // TransportException.
      myRpcClient.cancelCurrentRequests();
      setConnected(false);
    }
  }
}
