/*
 * Builds the browser job class to JavaScript with TeaVM, starts a notebook server holding the
 * editor's files, connects a notebook model to it, and then serves the compiled page from a
 * loopback HTTP server that headless Chromium opens. The page posts each job's outcome to /report,
 * which fills the shared RESULTS map, and a final #done report releases the latch that setup waits
 * on. Setup runs once before all cases, and each parameterized case only looks up its own job's
 * entry.
 */
package jetbrains.ocelot.base.domCore;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import editorexample.EditorJobs;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.notebook.api.DataloreModel;
import jetbrains.datalore.notebook.impl.DataloreModelFactory;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.datalore.platform.services.outputModel.error.PythonRuntimeErrorInfo;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;
import notebookexample.JdkSocketFactory;
import notebookexample.NotebookExample;
import notebookserver.NotebookServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.teavm.tooling.TeaVMProblemRenderer;
import org.teavm.tooling.TeaVMTargetType;
import org.teavm.tooling.TeaVMTool;
import org.teavm.tooling.ConsoleTeaVMToolLog;
import org.teavm.vm.TeaVMOptimizationLevel;

/**
 * Compiles {@link BrowserJobs} with TeaVM, opens it in headless Chromium from a loopback server
 * (port: -Dbrowser.test.port, default any free one; browser: -Dchromium.path) and reports each job.
 * The editor's jobs run against the notebook server's stand-in (port: -Dtest.socket.port), whose VFS
 * the page's server serves under /vfs/; /heartbeat tells a file's last heartbeat and /run runs code
 * in a new cell of a file as the notebook client does.
 */
@RunWith(Parameterized.class)
public class BrowserTest {
  /**
   * Written by the HTTP handler threads and read by the test methods, hence a concurrent map; the
   * keys are job names plus "#run", which is set when the page never finishes.
   */
  private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();

  @Parameterized.Parameters(name = "{0}")
  public static Collection<String> jobs() {
    // Each job name becomes one test case, named after it by the {0} pattern.
    return new ArrayList<>(BrowserJobs.JOBS.keySet());
  }

  @Parameterized.Parameter
  public String job;

  /**
   * Runs once for the whole parameterized class, so Chromium starts a single time and every case
   * reads the same RESULTS.
   */
  @BeforeClass
  public static void runInChromium() throws Exception {
    File dir = new File("target/browser-test");
    TeaVMTool tool = new TeaVMTool();
    tool.setTargetType(TeaVMTargetType.JAVASCRIPT);
    tool.setMainClass(BrowserJobs.class.getName());
    tool.setTargetDirectory(dir);
    tool.setTargetFileName("classes.js");
    tool.setClassLoader(BrowserTest.class.getClassLoader());
    tool.setOptimizationLevel(TeaVMOptimizationLevel.SIMPLE);
    tool.generate();
    // The problem provider is checked after generation, and setup fails with the rendered
    // problems, so no case runs against a broken script.
    if (!tool.getProblemProvider().getSevereProblems().isEmpty()) {
      TeaVMProblemRenderer.describeProblems(tool.getDependencyInfo().getCallGraph(), tool.getProblemProvider(),
          new ConsoleTeaVMToolLog(false));
      throw new AssertionError("TeaVM compilation failed");
    }
    // Read once into memory; every /classes.js request is served from this array.
    byte[] script = Files.readAllBytes(new File(dir, "classes.js").toPath());

    // A port of 0 (the default) lets the OS pick a free port, which getPort() reads back below.
    NotebookServer standIn = new NotebookServer(Integer.getInteger("test.socket.port", 0), Paths.get("stubs/blobs"));
    // Each file is added and awaited before the server starts, so the model that connects later
    // sees all of them.
    for (String file : EditorJobs.FILES) {
      await(standIn.addFile(file));
    }
    // Only the first file in FILES gets write access and the published notebook id.
    standIn.getVfs().setAccess(VfsEntityId.fromString(EditorJobs.FILES[0]), AccessLevel.WRITE);
    standIn.getVfs().setPublishedNotebookIds(VfsEntityId.fromString(EditorJobs.FILES[0]), Arrays.asList("published"));
    standIn.start();
    String socket = "ws://127.0.0.1:" + standIn.getPort() + "/";
    DataloreModel notebooks = DataloreModelFactory.create(socket, new JdkSocketFactory());
    notebooks.connect();
    // Blocks for up to 20 seconds, via await, until the model is ready, so /run requests don't run
    // before the connection is up.
    await(notebooks.otReady());

    // Counted down once, by the #done report; setup waits on it below.
    CountDownLatch finished = new CountDownLatch(1);
    // Bound to loopback; port 0 again means any free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("browser.test.port", 0)), 0);
    // Takes every path not claimed by the longer /vfs/ context; it reads the whole body first,
    // even for GET requests, then dispatches on the exact path.
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (path.equals("/report")) {
        // A report body is the job name, a tab and the outcome, so "edit\tok" splits into ["edit",
        // "ok"]; the limit of 2 keeps any further tabs inside the outcome.
        String[] parts = body.split("\t", 2);
        if (parts[0].equals("#done")) {
          finished.countDown();
        } else {
          // A later report for the same job replaces the earlier one.
          RESULTS.put(parts[0], parts[1]);
        }
        send(ex, 200, "text/plain", new byte[0]);
      } else if (path.equals("/classes.js")) {
        send(ex, 200, "text/javascript", script);
      } else if (path.equals("/api/echo")) {
        // The request as the server saw it: method, X-Test header, Content-Type header, body.
        String[] seen = {ex.getRequestMethod(), ex.getRequestHeaders().getFirst("X-Test"),
            ex.getRequestHeaders().getFirst("Content-Type"), body};
        // Builds a JSON array of four strings by hand, escaping only backslashes and quotes and
        // writing null headers as empty strings; a body of a"b comes out as "a\"b".
        StringBuilder json = new StringBuilder("[");
        for (String s : seen) {
          // The comma is skipped only while the builder still holds just "[", that is, before the
          // first element.
          json.append(json.length() > 1 ? "," : "").append('"')
              .append(s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        send(ex, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/heartbeat")) {
        // The whole query string is the file id, so /heartbeat?f1 asks about file f1; if the
        // result is null, String.valueOf gives the JSON literal null.
        Long time = standIn.getComputationServer().getLastHeartbeat(VfsEntityId.fromString(ex.getRequestURI().getQuery()));
        send(ex, 200, "application/json", String.valueOf(time).getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/run")) {
        String answer;
        // Any failure, including a timeout in run, comes back as its toString text inside a 200
        // answer, so the page always receives a JSON string.
        try {
          // The query names the file, and the body is a JSON string holding the code.
          answer = run(notebooks, ex.getRequestURI().getQuery(), JsonPersisters.STRING.deserialize(body));
        } catch (Exception e) {
          answer = e.toString();
        }
        send(ex, 200, "application/json", JsonPersisters.STRING.serialize(answer).getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/")) {
        // The page loads the compiled script, then calls its main with no arguments, which starts
        // the jobs.
        send(ex, 200, "text/html", ("<!DOCTYPE html><html><body><script src=\"classes.js\"></script>"
            + "<script>main([]);</script></body></html>").getBytes(StandardCharsets.UTF_8));
      } else {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
    });
    // HttpServer picks the longest matching context, so requests under /vfs/ reach the VFS handler
    // rather than the root handler.
    server.createContext("/vfs/", standIn.getVfs());
    server.start();
    // A fresh profile directory keeps each run free of earlier browser state; it is deleted in the
    // finally block.
    File profile = Files.createTempDirectory("chromium-profile").toFile();
    Process chromium = null;
    try {
      // The page URL passes the notebook socket address as the socket query parameter; the
      // browser's output and errors go to chromium.log.
      chromium = new ProcessBuilder(System.getProperty("chromium.path", "/usr/bin/chromium"), "--headless",
          "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
          "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile.getAbsolutePath(),
          "http://127.0.0.1:" + server.getAddress().getPort() + "/?socket=" + socket)
          .redirectErrorStream(true).redirectOutput(new File(dir, "chromium.log")).start();
      // If no #done arrives within 60 seconds, every job without its own report fails with this
      // message; putIfAbsent keeps a #run entry the page may already have sent.
      if (!finished.await(60, TimeUnit.SECONDS)) {
        RESULTS.putIfAbsent("#run", "the page did not finish; see " + new File(dir, "chromium.log"));
      }
    } finally {
      if (chromium != null) {
        // Child processes are destroyed first, so helper processes the browser started don't
        // outlive it.
        chromium.descendants().forEach(ProcessHandle::destroy);
        chromium.destroy();
        chromium.waitFor(10, TimeUnit.SECONDS);
      }
      // Shutdown runs in reverse order of start-up: the page server, then the model, then the
      // notebook server.
      server.stop(0);
      notebooks.dispose();
      standIn.close();
      // Sorting paths in reverse puts profile/a/b before profile/a, so each directory is already
      // empty when its own delete runs.
      Files.walk(profile.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }
  }

  /**
   * Sends the length, or -1 for an empty body, which tells HttpServer that no body follows;
   * closing the exchange ends the response.
   */
  private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  /**
   * Adds a cell with the code to the file and runs it; gives its output, or its error's category.
   */
  private static String run(DataloreModel notebooks, String file, String code) throws Exception {
    // Each step waits at most 10 seconds; a timeout is thrown here, and the /run handler turns it
    // into text.
    NodeId cell = NotebookExample.addCode(notebooks, new EntityId(file), code).get(10, TimeUnit.SECONDS);
    PythonBlockOutput python = NotebookExample.run(notebooks, file, cell).get(10, TimeUnit.SECONDS);
    // A null errorInfo means the run succeeded, and its printed output is returned; otherwise only
    // the error's category is returned.
    return python.errorInfo().get() == null ? python.getOutputText().get() : new PythonRuntimeErrorInfo(python).getCategory();
  }

  /**
   * Bridges the callback-based Async into a CompletableFuture so setup can block on it; a failure
   * is rethrown wrapped in ExecutionException, and a wait past 20 seconds throws TimeoutException.
   */
  private static <T> T await(Async<T> async) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    async.onResult(result::complete, result::completeExceptionally);
    return result.get(20, TimeUnit.SECONDS);
  }

  @Test
  public void passesInChromium() {
    // Falls back to the #run message when the page never finished, and to "no report" when the
    // page finished but this job never reported.
    assertEquals("ok", RESULTS.getOrDefault(job, RESULTS.getOrDefault("#run", "no report")));
  }
}
