/*
 * Adapts the JDK's asynchronous WebSocket client to the SocketFactory contract. Incoming text
 * fragments are joined into whole messages before they reach the handler. Outgoing frames are
 * chained on one future, so each send and the final close wait for the one before. That future and
 * the closed flag are shared between the caller's thread and the client's listener thread under
 * one lock.
 */
package notebookexample;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import jetbrains.ocelot.ot.transport.socket.Socket;
import jetbrains.ocelot.ot.transport.socket.SocketFactory;
import jetbrains.ocelot.ot.transport.socket.SocketHandler;

/**
 * Sockets over the JDK's WebSocket client.
 */
public class JdkSocketFactory implements SocketFactory {
  /**
   * One HTTP client serves every socket this factory creates.
   */
  private final HttpClient myClient = HttpClient.newHttpClient();

  @Override
  public Socket createSocket(String url, SocketHandler handler) {
    return new Socket() {
      private final Object myLock = new Object();
      private final StringBuilder myText = new StringBuilder();
      private CompletableFuture<WebSocket> mySending;
      private boolean myClosed;

      @Override
      public void connect() {
        myClient.newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
          @Override
          public void onOpen(WebSocket webSocket) {
            synchronized (myLock) {
              // The send chain starts from the opened socket. If close was requested before
              // opening, the Socket's own close is applied here, and the handler is never told of
              // the open.
              mySending = CompletableFuture.completedFuture(webSocket);
              if (myClosed) {
                close();
                return;
              }
            }
            // The JDK delivers one message per request, so each callback asks for the next one;
            // without these requests no data would arrive.
            webSocket.request(1);
            handler.onOpen();
          }

          @Override
          public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // myText holds the partial frames. For example, "ab" with last false followed by "c"
            // with last true gives the handler "abc" and empties the buffer.
            myText.append(data);
            if (last) {
              String message = myText.toString();
              myText.setLength(0);
              handler.onMessage(message);
            }
            webSocket.request(1);
            return null;
          }

          @Override
          public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            handler.onClose(statusCode, reason);
            return null;
          }

          @Override
          public void onError(WebSocket webSocket, Throwable error) {
            handler.onError();
          }
        }).whenComplete((webSocket, error) -> {
          // A failed handshake never reaches the listener, so the failure is reported to the
          // handler here.
          if (error != null) {
            handler.onError();
          }
        });
      }

      /**
       * A socket closed before it opens is closed as soon as it does.
       */
      @Override
      public void close() {
        synchronized (myLock) {
          myClosed = true;
          if (mySending != null) {
            mySending = mySending.thenCompose(webSocket -> webSocket.sendClose(WebSocket.NORMAL_CLOSURE, ""));
          }
        }
      }

      /**
       * Each message is sent once the one before it has gone, as the JDK's socket requires.
       */
      @Override
      public void send(String message) {
        synchronized (myLock) {
          mySending = mySending.thenCompose(webSocket -> webSocket.sendText(message, true));
        }
      }
    };
  }
}
