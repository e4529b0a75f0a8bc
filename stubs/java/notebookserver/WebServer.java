/*
 * Part of the notebook server's stand-in: its HTTP side, which is not part of this repository. On a
 * loopback port it serves the VFS calls and the editor page's files.
 */
package notebookserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code /vfs/} goes to the VFS; {@code /example/} and {@code /target/example/} are the files under
 * the project folder.
 */
public class WebServer implements AutoCloseable {
  private final HttpServer myServer;
  private final Path myRoot;

  /**
   * Port 0 takes any free port.
   */
  public WebServer(int port, HttpHandler vfs, Path root) throws IOException {
    myRoot = root.toAbsolutePath().normalize();
    myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    myServer.createContext("/vfs/", vfs);
    myServer.createContext("/", this::serveFile);
    myServer.start();
  }

  public int getPort() {
    return myServer.getAddress().getPort();
  }

  @Override
  public void close() {
    myServer.stop(0);
  }

  private void serveFile(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Path file = myRoot.resolve(path.substring(1)).normalize();
    boolean served = (path.startsWith("/example/") || path.startsWith("/target/example/")) && file.startsWith(myRoot)
        && Files.isRegularFile(file);
    byte[] bytes = served ? Files.readAllBytes(file) : ("No file " + path).getBytes();
    exchange.getResponseHeaders().set("Content-Type", !served ? "text/plain"
        : path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript" : "application/octet-stream");
    exchange.sendResponseHeaders(served ? 200 : 404, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
