package jetbrains.ocelot.ot.transport.socket;

import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerChannel;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerMessage;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerMessagePersister;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;

/**
 * Links a text socket to a port of a service endpoint container, turning socket events into port
 * input and listener callbacks. State moves from null to OPENING in connect(url, ...), to OPENED
 * when the socket's open event opens a port, and to CLOSED on dispose, which close and error
 * events also trigger. myLock guards state, socket and port, myListenerLock guards the listener,
 * and listeners are always called outside both locks. After a disconnect the listener becomes a
 * no-op.
 */
class SocketConnection implements Disposable {
  private static final Logger LOG = Logger.getLogger(SocketConnection.class.getName());

  private static final Persister<ServiceContainerMessage> MESSAGE_PERSISTER = new ServiceContainerMessagePersister();

  enum State {
    OPENING,
    OPENED,
    CLOSED
  }

  private final Object myLock = new Object();

  /**
   * null until connect(url, ...) is called.
   */
  private State myState;
  private Socket mySocket;
  private Port<ServiceContainerChannel, ServiceContainerChannel> myPort;

  private final Object myListenerLock = new Object();
  private ConnectionListener myListener;

  SocketConnection(ConnectionListener listener) {
    synchronized (myListenerLock) {
      myListener = listener;
    }
  }

  void connect(final String url, SocketFactory socketFactory, final ServiceEndpointContainer container) {
    synchronized (myLock) {
      // connect may run only once per instance; a second call throws whatever the current state
      // is.
      if (myState != null) {
        throw new IllegalStateException("Socket 'init' when socket is " + myState);
      }
      myState = State.OPENING;
    }

    Socket socket;

    try {
      socket = socketFactory.createSocket(url, new SocketHandler() {

        @Override
        protected void doOnClose(int code, String reason) {
          LOG.info("Disposing connection due to close event url=" + url + ", code="+code+", reason=" + reason);
          dispose();
          fireDisconnectEvent(code, reason);
        }

        @Override
        protected void doOnError() {
          LOG.info("Disposing connection due to error event url=" + url);
          dispose();
          fireDisconnectEvent(SocketConstants.NO_CLOSE_FRAME_CODE, "");
        }

        @Override
        protected void doOnMessage(String message) {
          receive(message);
        }

        @Override
        protected void doOnOpen() {
          connect(container);
        }
      });
    } catch (Throwable t) {
      fireError(t, true);
      return;
    }

    // The socket is stored before connect so that dispose, which close or error events can
    // trigger, is able to close it.
    synchronized (myLock) {
      mySocket = socket;
    }

    try {
      socket.connect();
    } catch (Throwable t) {
      fireError(t, false);
    }
  }

  /**
   * Runs on the socket's open event; outside OPENING, for example after dispose, it throws, and
   * SocketHandler catches the exception.
   */
  private void connect(ServiceEndpointContainer container) {
    synchronized (myLock) {
      if (myState != State.OPENING) {
        throw new IllegalStateException("Socket 'onOpen' when socket is " + myState);
      }
      myPort = container.openPort();
      // Outgoing port messages are sent on the current socket under myLock; after dispose mySocket
      // is null, so they are dropped. Port errors are fatal only when they are
      // FatalEndpointException.
      myPort.setOutput(message -> {
        synchronized (myLock) {
          if (mySocket != null) {
            mySocket.send(MESSAGE_PERSISTER.serialize(message));
          }
        }
      }, error -> fireError(error, error instanceof ServiceEndpointContainer.FatalEndpointException));
      myState = State.OPENED;
    }

    fireOpened();
  }

  private void receive(final String message) {
    Throwable t = null;

    // Messages that arrive after close are ignored, while a message that arrives before the port
    // opens is an error.
    synchronized (myLock) {
      if (myState == State.CLOSED) {
        return;
      }

      if (myState != State.OPENED) {
        throw new IllegalStateException("Message received when socket is " + myState + "\nmessage=" + message);
      }

      // A failure in port handling is captured and reported as fatal after the lock is released,
      // so the listener never runs while myLock is held.
      try {
        myPort.getInput().messageReceived(MESSAGE_PERSISTER.deserialize(message));
      } catch (Throwable th) {
        t = th;
      }
    }

    if (t != null) {
      fireError(t, true);
    }
  }

  /**
   * Idempotent. Fields are cleared under the lock, but the port and socket are shut down outside
   * it, so their callbacks cannot block on myLock.
   */
  @Override
  public void dispose() {
    Port<ServiceContainerChannel, ServiceContainerChannel> port;
    Socket socket;

    synchronized (myLock) {
      if (myState == State.CLOSED) {
        return;
      }

      myState = State.CLOSED;

      port = myPort;
      myPort = null;

      socket = mySocket;
      mySocket = null;
    }

    try {
      if (port != null) {
        port.dispose();
      }
      if (socket != null) {
        socket.close();
      }
    } catch (RuntimeException e) {
      LOG.log(Level.SEVERE, "Exception while disposing socket connection:", e);
    }
  }

  /**
   * Swapping in EmptyListener means the original listener is told of a disconnect at most once,
   * and later open or error events are dropped.
   */
  private void fireDisconnectEvent(int code, String reason) {
    final ConnectionListener old;

    synchronized (myListenerLock) {
      old = myListener;
      myListener = EmptyListener.INSTANCE;
    }

    old.onDisconnect(code, reason);
  }

  /**
   * null before the open event and after dispose.
   */
  Port<ServiceContainerChannel, ServiceContainerChannel> getPort() {
    synchronized (myLock) {
      return myPort;
    }
  }

  State getState() {
    synchronized (myLock) {
      return myState;
    }
  }

  private void fireOpened() {
    final ConnectionListener listener;
    synchronized (myListenerLock) {
      listener = myListener;
    }

    listener.onOpened();
  }

  private void fireError(Throwable t, boolean fatal) {
    final ConnectionListener listener;
    synchronized (myListenerLock) {
      listener = myListener;
    }

    listener.onError(t, fatal);
  }

  /**
   * fatal is true for factory, receive and FatalEndpointException failures, and false for
   * socket.connect failures.
   */
  interface ConnectionListener {
    void onOpened();

    void onDisconnect(int code, String reason);

    void onError(Throwable t, boolean fatal);
  }

  private static class EmptyListener implements ConnectionListener {
    static final EmptyListener INSTANCE = new EmptyListener();

    @Override
    public void onOpened() {
      // nothing
    }

    @Override
    public void onDisconnect(int code, String reason) {
      // nothing
    }

    @Override
    public void onError(Throwable t, boolean fatal) {
      // nothing
    }
  }
}
