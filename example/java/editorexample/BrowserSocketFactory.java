/*
 * Adapts the browser's WebSocket to the SocketFactory contract. Each created Socket opens a native
 * socket on connect and forwards that socket's open, message, close and error events to the given
 * SocketHandler through JS function wrappers. The native socket belongs to one Socket, so connect
 * must run before send or close.
 */
package editorexample;

import jetbrains.ocelot.base.domCore.js.JsRunnable;
import jetbrains.ocelot.ot.transport.socket.Socket;
import jetbrains.ocelot.ot.transport.socket.SocketFactory;
import jetbrains.ocelot.ot.transport.socket.SocketHandler;

import org.teavm.jso.JSBody;
import org.teavm.jso.JSFunctor;
import org.teavm.jso.JSObject;

/**
 * Sockets over the browser's WebSocket.
 */
public class BrowserSocketFactory implements SocketFactory {
  @JSFunctor
  private interface MessageCallback extends JSObject {
    void handle(String message);
  }

  @JSFunctor
  private interface CloseCallback extends JSObject {
    void handle(int code, String reason);
  }

  /**
   * The handler callbacks are attached in the same script that constructs the socket, so they are
   * in place before any event of the new socket can fire. Message data is passed on as event.data,
   * unchanged.
   */
  @JSBody(params = {"url", "onOpen", "onMessage", "onClose", "onError"}, script = "var socket = new WebSocket(url);"
      + " socket.onopen = function() { onOpen(); };"
      + " socket.onmessage = function(event) { onMessage(event.data); };"
      + " socket.onclose = function(event) { onClose(event.code, event.reason); };"
      + " socket.onerror = function() { onError(); };"
      + " return socket;")
  private static native JSObject open(String url, JsRunnable onOpen, MessageCallback onMessage, CloseCallback onClose,
      JsRunnable onError);

  @JSBody(params = {"socket", "message"}, script = "socket.send(message);")
  private static native void send(JSObject socket, String message);

  @JSBody(params = "socket", script = "socket.close();")
  private static native void close(JSObject socket);

  @Override
  public Socket createSocket(String url, SocketHandler handler) {
    return new Socket() {
      // Null until connect, and each connect replaces it with a new native socket.
      private JSObject mySocket;

      @Override
      public void connect() {
        mySocket = open(url, handler::onOpen, handler::onMessage, handler::onClose, handler::onError);
      }

      @Override
      public void close() {
        BrowserSocketFactory.close(mySocket);
      }

      @Override
      public void send(String message) {
        BrowserSocketFactory.send(mySocket, message);
      }
    };
  }
}
