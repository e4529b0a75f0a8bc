package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.OtPortExecutingDelegate;
import jetbrains.ocelot.ot.model.protocol.OtServer;
import jetbrains.ocelot.ot.model.protocol.client.Client;
import jetbrains.ocelot.ot.model.protocol.client.ClientRootStateInfo;

/**
 * A client of a server in the same process: a {@link Client} on an event thread of its own, its
 * port joined directly to a port of the server, each side running on its own thread.
 */
public class LocalClient implements Disposable {
  private static final Logger LOG = Logger.getLogger(LocalClient.class.getName());

  private final OtServer myServer;
  private final Client myClient;
  private final EventDispatchThread myEdt;
  private final Listeners<LifecycleListener> myListeners = new Listeners<>();
  /**
   * Given to both ports as their internal error handler, so port failures are logged, not thrown.
   */
  private final Consumer<Throwable> myErrorHandler = t -> LOG.log(Level.SEVERE, "port failure " + this, t);
  private Port<OtChannel, OtChannel> myClientPort;
  private OtServerPort myServerPort;
  private boolean myConnected;

  public LocalClient(OtServer server, Client client, EventDispatchThread edt) {
    myServer = server;
    myClient = client;
    myEdt = edt;
  }

  /**
   * Opens a port of the server and joins it to a new port of the client, which then reconnects the
   * roots it holds; the listeners are told of the first connection.
   */
  public void connect(ConnectionData connectionData) {
    // Any earlier connection is closed first, so at most one pair of ports is open.
    disconnect();
    myServerPort = myServer.openClientPort(connectionData);
    myClientPort = OtPortExecutingDelegate.fromClient(myClient, myEdt);
    // The server side goes first, so that it has its output when the client's first message comes.
    myServerPort.setOutput(myClientPort.getInput(), myErrorHandler);
    myClientPort.setOutput(myServerPort.getInput(), myErrorHandler);
    // Only the first connection fires onConnect. A connect after disconnect does not fire again.
    if (!myConnected) {
      myConnected = true;
      myListeners.fire(LifecycleListener::onConnect);
    }
  }

  /**
   * Drops the connection; the client keeps what was not acknowledged for the next one.
   */
  public void disconnect() {
    if (myClientPort != null) {
      // The client side is closed before the server side.
      myClientPort.dispose();
      myServerPort.dispose();
      myClientPort = null;
    }
  }

  @Override
  public void dispose() {
    disconnect();
    // onDispose fires even if connect was never called.
    myListeners.fire(LifecycleListener::onDispose);
  }

  ModelAware getModelAware() {
    return new ModelAware() {
      @Override
      public EventDispatchThread getEdt() {
        return myEdt;
      }

      @Override
      public EntityContext getModel() {
        return myClient.getModel();
      }

      @Override
      public void unloadRoots(Collection<EntityId> rootIds) {
        myClient.unloadRoots(rootIds);
      }
    };
  }

  /**
   * Leaves out the roots that wait for the server to give what they missed.
   */
  Collection<EntityId> filterOutReconnectingRoots(Collection<EntityId> rootIds) {
    // Null passes through as null rather than as an empty list.
    if (rootIds == null) {
      return null;
    }
    List<EntityId> result = new ArrayList<>();
    for (EntityId rootId : rootIds) {
      ClientRootStateInfo state = myClient.getRootState(rootId);
      // Roots the client has no state for are kept.
      if (state == null || !state.isReconnecting()) {
        result.add(rootId);
      }
    }
    return result;
  }

  public Registration addLifecycleListener(LifecycleListener listener) {
    return myListeners.add(listener);
  }

  /**
   * Told of the first connection and of the disposal.
   */
  public interface LifecycleListener {
    void onConnect();

    void onDispose();
  }
}
