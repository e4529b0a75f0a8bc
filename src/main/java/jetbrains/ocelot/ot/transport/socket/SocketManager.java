package jetbrains.ocelot.ot.transport.socket;

import java.util.logging.Logger;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.ThreadSafeProperty;
import jetbrains.ocelot.ot.commons.protocol.ClientId;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;

/**
 * Keeps a container's services connected: it opens a connection to the url, which names this
 * client, and after a drop or an error opens a new one, until it is stopped or the server closes
 * with a code that forbids or refuses the client. Its work runs on the event dispatch thread.
 */
public class SocketManager {
  private static final Logger LOG = Logger.getLogger(SocketManager.class.getName());
  /**
   * Wait before a new connection after a drop or a non-fatal error.
   */
  static final int RECONNECT_DELAY = 1000;

  private final ServiceEndpointContainer myContainer;
  private final String myUrl;
  private final SocketFactory mySocketFactory;
  private final EventDispatchThread myEdt;
  private final ThreadSafeProperty<Boolean> myConnected = new ThreadSafeProperty<>(false);

  /**
   * Only touched on the event dispatch thread, so it needs no volatile.
   */
  private boolean myStarted;
  /**
   * Volatile because Listener.onEdt reads it before it moves onto the event dispatch thread.
   */
  private volatile SocketConnection myConnection;
  private Registration myReconnect = Registration.EMPTY;

  public SocketManager(ServiceEndpointContainer container, String url, SocketFactory socketFactory, EventDispatchThread edt, ClientId clientId) {
    myContainer = container;
    myUrl = url + (url.contains("?") ? "&" : "?") + "clientId=" + clientId.getId();
    mySocketFactory = socketFactory;
    myEdt = edt;
  }

  public void start() {
    myEdt.schedule(() -> {
      // A second start opens no second connection; a start after a stop connects again.
      if (!myStarted) {
        myStarted = true;
        connect();
      }
    });
  }

  public void stop() {
    myEdt.schedule(this::doStop);
  }

  public ReadableProperty<Boolean> connected() {
    return myConnected;
  }

  private void doStop() {
    myStarted = false;
    // Cancels a pending reconnect so it cannot reopen what was just stopped.
    myReconnect.remove();
    dropConnection();
  }

  private void connect() {
    Listener listener = new Listener();
    // The listener knows its connection before connect runs, so events fired during connect
    // already match.
    myConnection = listener.myConnection = new SocketConnection(listener);
    myConnection.connect(myUrl, mySocketFactory, myContainer);
  }

  /**
   * The connection is forgotten before it is disposed, so what it reports while closing is not
   * heard.
   */
  private void dropConnection() {
    SocketConnection connection = myConnection;
    myConnection = null;
    if (connection != null) {
      connection.dispose();
    }
    myConnected.set(false);
  }

  private void reconnect() {
    // Clearing the field first makes onEdt drop the late events of the old connection.
    dropConnection();
    myReconnect = myEdt.schedule(RECONNECT_DELAY, () -> {
      // A stop during the delay leaves myStarted false, so nothing reconnects.
      if (myStarted) {
        connect();
      }
    });
  }

  /**
   * Hears one connection; its events run on the event dispatch thread, unless a newer connection
   * or a stop has replaced that connection by then.
   */
  private class Listener implements SocketConnection.ConnectionListener {
    private volatile SocketConnection myConnection;

    @Override
    public void onOpened() {
      onEdt(() -> myConnected.set(true));
    }

    @Override
    public void onDisconnect(int code, String reason) {
      onEdt(() -> {
        // Only these two codes end the manager; any other close, a normal one too, leads to a
        // reconnect.
        if (code == SocketConstants.FORBIDDEN_ERROR_CODE || code == SocketConstants.SERVICE_UNAVAILABLE_ERROR_CODE) {
          LOG.warning("Connection refused: code=" + code + ", reason=" + reason);
          doStop();
        } else {
          reconnect();
        }
      });
    }

    @Override
    public void onError(Throwable t, boolean fatal) {
      onEdt(() -> {
        LOG.warning("Connection error, fatal=" + fatal + ": " + t);
        if (fatal) {
          doStop();
        } else {
          reconnect();
        }
      });
    }

    private void onEdt(Runnable r) {
      // This check skips scheduling for a stale connection; the one on the thread catches a
      // connection replaced while the task was queued.
      if (SocketManager.this.myConnection != myConnection) {
        return;
      }
      myEdt.schedule(() -> {
        if (SocketManager.this.myConnection == myConnection) {
          r.run();
        }
      });
    }
  }
}
