/*
 * Runs the notebook client model end to end against an in-process NotebookServer on loopback, with
 * a per-test blob folder holding data.txt. The tests cover connecting and disposing, edits
 * spreading between models, running cells, loading blobs, runtime info and completion over a
 * separate RPC endpoint, and reconnecting after a dropped socket. Helpers turn Async results and
 * callbacks into CompletableFutures bounded by 20 seconds. Every model made through connect goes
 * into myModels and is disposed in tearDown.
 */
package jetbrains.datalore.notebook.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jetbrains.datalore.notebook.api.DataloreBlock;
import jetbrains.datalore.notebook.api.DataloreModel;
import jetbrains.datalore.notebook.api.DataloreNotebook;
import jetbrains.datalore.notebook.api.DataloreWorksheet;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationRpcServicesPersisters;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationRuntimeInfoService;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationRuntimeInfoServiceClientImpl;
import jetbrains.datalore.notebook.common.computation.rpc.KernelCompletionService;
import jetbrains.datalore.notebook.common.computation.rpc.KernelCompletionServiceClientImpl;
import jetbrains.datalore.platform.services.computation.model.completion.CompleteReply;
import jetbrains.datalore.platform.services.computation.model.table.TableData;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfo;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.datalore.platform.services.outputModel.error.Frame;
import jetbrains.datalore.platform.services.outputModel.error.PythonRuntimeErrorInfo;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.ot.commons.protocol.ClientId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.java.JavaClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.transport.socket.SocketManager;
import notebookexample.JdkSocketFactory;
import notebookexample.NotebookExample;
import notebookserver.NotebookServer;

/**
 * The notebook client, as DataloreModelFactory builds it, against the notebook server's stand-in
 * over loopback.
 */
public class DataloreModelTest {
  /**
   * The same owner/name string serves as the notebook's entity root and as its VFS id.
   */
  private static final String FILE = "ann/nb1";
  private static final EntityId FILE_ROOT = new EntityId(FILE);
  private static final VfsEntityId FILE_ID = VfsEntityId.fromString(FILE);

  @Rule
  public final TemporaryFolder myBlobs = new TemporaryFolder();
  private NotebookServer myServer;
  private final List<DataloreModel> myModels = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // data.txt, holding stored, is written before the server starts so the blob test can load it.
    Files.write(myBlobs.getRoot().toPath().resolve("data.txt"), "stored".getBytes(StandardCharsets.UTF_8));
    // The port comes from the test.socket.port property, else 0. With 0 the system picks a free
    // port, which getPort then reports to url().
    myServer = new NotebookServer(Integer.getInteger("test.socket.port", 0), myBlobs.getRoot().toPath());
    // The file is added and awaited before start, so a client can find it as soon as it connects.
    await(myServer.addFile(FILE));
    myServer.start();
  }

  @After
  public void tearDown() throws Exception {
    // Models are disposed before the server closes; a test that disposes a model itself removes it
    // from the list first.
    myModels.forEach(DataloreModel::dispose);
    myServer.close();
  }

  private String url() {
    return "ws://127.0.0.1:" + myServer.getPort() + "/";
  }

  private DataloreModel connect() throws Exception {
    DataloreModel model = DataloreModelFactory.create(url(), new JdkSocketFactory());
    // The model is recorded before connect, so tearDown still disposes it if connect or otReady
    // fails.
    myModels.add(model);
    model.connect();
    // Returns only once otReady completes, so callers can edit right away.
    await(model.otReady());
    return model;
  }

  /**
   * Runs the action on the model's thread, in the callback of its loaded notebook, as one command.
   */
  private static <T> T edit(DataloreModel model, Function<DataloreNotebook, T> action) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // Loads the notebook again on each call and completes the future from inside the command; the
    // 20 s bound turns a callback that never runs into a TimeoutException.
    model.load(FILE_ROOT).onResult(notebook -> model.executeInputCommand(() -> result.complete(action.apply(notebook))), result::completeExceptionally);
    return result.get(20, TimeUnit.SECONDS);
  }

  private static DataloreWorksheet sheet(DataloreNotebook notebook) {
    // Takes the first worksheet; a notebook with none throws NoSuchElementException.
    return notebook.getWorksheets().iterator().next();
  }

  private static List<DataloreBlock> blocks(DataloreNotebook notebook) {
    List<DataloreBlock> blocks = new ArrayList<>();
    sheet(notebook).getBlocks().forEach(blocks::add);
    return blocks;
  }

  /**
   * Adds a code block with the code at the end of the first worksheet.
   */
  private static NodeId addCode(DataloreModel model, String code) throws Exception {
    return NotebookExample.addCode(model, FILE_ROOT, code).get(20, TimeUnit.SECONDS);
  }

  /**
   * Runs the cell and gives its output once it is done.
   */
  private static PythonBlockOutput run(DataloreModel model, NodeId cell) throws Exception {
    return NotebookExample.run(model, FILE, cell).get(20, TimeUnit.SECONDS);
  }

  private static <T> T await(Async<T> async) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // Both success and failure of the Async reach the future. A failure comes out of get as an
    // ExecutionException, which the blob test unwraps.
    async.onResult(result::complete, result::completeExceptionally);
    return result.get(20, TimeUnit.SECONDS);
  }

  @Test
  public void connectsAndDisposeEndsTheSession() throws Exception {
    DataloreModel model = connect();
    assertTrue(await(model.connected(), true));
    model.dispose();
    // Removed here so tearDown does not dispose it a second time.
    myModels.remove(model);
    // After dispose the connected property must drop to false.
    assertFalse(await(model.connected(), false));
  }

  private static boolean await(jetbrains.ocelot.base.observable.property.ReadableProperty<Boolean> property, boolean value) throws Exception {
    CompletableFuture<Boolean> reached = new CompletableFuture<>();
    // The handler is added before the current value is read, so a change between the two steps is
    // not missed. If the property already holds the value, the method returns at once.
    property.addHandler(event -> {
      if (event.getNewValue() == value) {
        reached.complete(value);
      }
    });
    return property.get() == value ? value : reached.get(20, TimeUnit.SECONDS);
  }

  @Test
  public void editOnOneModelIsSeenOnAnother() throws Exception {
    DataloreModel ann = connect();
    DataloreModel bob = connect();
    // A new notebook starts with one block.
    assertEquals(1, (int) edit(bob, notebook -> blocks(notebook).size()));
    CompletableFuture<String> seen = new CompletableFuture<>();
    // The listener is added inside a command on bob. It completes once a second block with text x
    // = 1 appears.
    edit(bob, notebook -> notebook.addNotebookContentListener(changed -> {
      List<DataloreBlock> blocks = blocks(changed);
      if (blocks.size() == 2 && "x = 1".equals(blocks.get(1).getText())) {
        seen.complete(blocks.get(1).getType() + " " + blocks.get(1).getText());
      }
    }));
    addCode(ann, "x = 1");
    // Code blocks report their type as PYTHON before the text.
    assertEquals("PYTHON x = 1", seen.get(20, TimeUnit.SECONDS));
  }

  @Test
  public void runCellWritesOutputsAndErrors() throws Exception {
    DataloreModel model = connect();
    // Variables live on in the kernel between runs: 6 * 7 gives 42, and the next cell prints x * 2
    // = 84.
    assertEquals("42\n", run(model, addCode(model, "x = 6 * 7\nprint(x)")).getOutputText().get());
    assertEquals("84\n", run(model, addCode(model, "print(x * 2)")).getOutputText().get());

    // The error info is read from the block output: category ZeroDivisionError and a single frame
    // for the cell.
    PythonBlockOutput failed = run(model, addCode(model, "y = 1\nprint(y / 0)"));
    PythonRuntimeErrorInfo error = new PythonRuntimeErrorInfo(failed);
    assertEquals("ZeroDivisionError", error.getCategory());
    assertEquals("ZeroDivisionError: division by zero", error.getMessage());
    Deque<Frame> frames = error.getFrames();
    assertEquals(1, frames.size());
    assertEquals("<cell>", frames.getFirst().getId());
    assertEquals(1, frames.getFirst().getLine());

    // Output of a child process appears in the cell output, and input() with no stdin raises
    // EOFError. The last run shows x is still 42, so the kernel survived.
    PythonBlockOutput echoed = run(model, addCode(model, "import os\nos.system('echo hi')\ninput()"));
    assertEquals("hi\n", echoed.getOutputText().get());
    assertEquals("EOFError", new PythonRuntimeErrorInfo(echoed).getCategory());
    assertEquals("42\n", run(model, addCode(model, "print(x)")).getOutputText().get());

    // os._exit ends the kernel process, and the output reports that the kernel stopped.
    PythonBlockOutput died = run(model, addCode(model, "import os\nos._exit(1)"));
    assertEquals("IllegalStateException: The kernel stopped", new PythonRuntimeErrorInfo(died).getMessage());
  }

  @Test
  public void loadsStoredBlobAndFailsOnMissingOne() throws Exception {
    DataloreModel model = connect();
    assertEquals("stored", new String(await(model.loadBlob(new BlobPath("data.txt"))).getData(), StandardCharsets.UTF_8));
    try {
      await(model.loadBlob(new BlobPath("missing.txt")));
    } catch (ExecutionException e) {
      assertEquals("No blob missing.txt", e.getCause().getMessage());
      return;
    }
    // Reached only when the missing blob loaded without an error.
    throw new AssertionError("a missing blob loaded");
  }

  @Test
  public void runtimeInfoAndCompletionComeFromTheKernel() throws Exception {
    DataloreModel model = connect();
    // Defines a complex number, a dict of columns and a list of row records for the requests
    // below.
    NodeId cell = addCode(model, "point = complex(3, 4)\ntable = {'a': [1, 2], 'b': [3, 4]}\nrecords = [{'a': 1, 'b': 3}, {'a': 2, 'b': 4}]");
    run(model, cell);

    // Builds a separate Java RPC client with its own persisters, endpoint, container and event
    // thread, and connects it with a SocketManager.
    ClientRpcPersistentContext context = new JavaClientRpcPersistentContext();
    ComputationRpcServicesPersisters.register(context);
    // Requests carry FILE_ID, so the VfsEntityId persister is registered beside the computation
    // persisters.
    context.register(VfsEntityId.class, VfsEntityIdPersister.INSTANCE);
    RpcServiceEndpoint endpoint = new RpcServiceEndpoint("proxyrpc", context, new Credentials("app-rpc-endpoints"));
    endpoint.getServiceContainer().register(ComputationRuntimeInfoService.class, new ComputationRuntimeInfoServiceClientImpl());
    endpoint.getServiceContainer().register(KernelCompletionService.class, new KernelCompletionServiceClientImpl());
    ServiceEndpointContainer container = new ServiceEndpointContainer();
    container.addService(endpoint);
    ExecutorEdtManager edt = new ExecutorEdtManager("runtime info");
    // A new ClientId gives this connection its own id in the url.
    SocketManager socket = new SocketManager(container, url(), new JdkSocketFactory(), edt.getEdt(), new ClientId());
    socket.start();
    try {
      ComputationRuntimeInfoService info = endpoint.getServiceContainer().getService(ComputationRuntimeInfoService.class);
      List<String> names = new ArrayList<>();
      for (VariableInfo variable : await(info.variableValuesRequest(FILE_ID, cell))) {
        names.add(variable.getName() + ":" + variable.getType());
      }
      assertTrue(names.toString(), names.contains("point:complex") && names.contains("table:dict"));

      DetailedVariableInfo details = await(info.detailedVariableInfoRequest(FILE_ID, cell, "point"));
      assertEquals("(3+4j)", details.getInfo().getValue());
      assertTrue(details.getAttributes().stream().anyMatch(a -> a.getName().equals("imag") && a.getValue().equals("4.0")));

      // With these bounds the dict gives only the row named 1, holding the second values of a and
      // b, 2 and 4; the list of records gives the same columns and data.
      TableData table = await(info.getTableData(FILE_ID, cell, 1, 2, 0, 2, "table"));
      assertEquals("[[a], [b]]", table.getColumnNames().toString());
      assertEquals("[[1]]", table.getRowNames().toString());
      assertEquals("[[2, 4]]", table.getData().toString());
      TableData records = await(info.getTableData(FILE_ID, cell, 1, 2, 0, 2, "records"));
      assertEquals("[[a], [b]] [[2, 4]]", records.getColumnNames() + " " + records.getData());

      // The cursor, 7, is the length of x = poi; the reply's start, 4, is where poi begins, so the
      // match point replaces those three characters.
      CompleteReply reply = await(endpoint.getServiceContainer().getService(KernelCompletionService.class).completeRequest(FILE_ID, cell, "x = poi", 7));
      assertEquals(1, reply.getMatches().size());
      assertEquals("point", reply.getMatches().get(0).getName());
      assertEquals("complex", reply.getMatches().get(0).getType());
      assertEquals(4, reply.getCursorStart());
      assertEquals(7, reply.getCursorEnd());
    } finally {
      // The socket is stopped and the event thread finished even when an assertion fails.
      socket.stop();
      edt.finish();
    }
  }

  /**
   * The server drops the first model's socket; its client reconnects by itself and sends the edit
   * made while it was away, then the next one.
   */
  @Test
  public void editsOfAModelWhoseSocketDroppedReachAnother() throws Exception {
    DataloreModel ann = connect();
    // The connections are snapshotted before bob connects, so only ann's sockets are closed later.
    List<WebSocket> annSockets = new ArrayList<>(myServer.getSocket().getConnections());
    DataloreModel bob = connect();
    addCode(ann, "x = 1");
    CompletableFuture<Void> seen = new CompletableFuture<>();
    edit(bob, notebook -> notebook.addNotebookContentListener(changed -> {
      if (texts(changed).containsAll(List.of("PYTHON offline = 1", "PYTHON online = 1"))) {
        seen.complete(null);
      }
    }));

    annSockets.forEach(socket -> socket.close(CloseFrame.GOING_AWAY, "dropped"));
    // Waits for ann to see the drop, so the next edit is made while it is disconnected.
    await(ann.connected(), false);
    addCode(ann, "offline = 1");
    // Waits for the reconnect before the second edit, so one edit is made offline and one online.
    await(ann.connected(), true);
    addCode(ann, "online = 1");
    seen.get(20, TimeUnit.SECONDS);

    // A fresh model reads the server's current blocks, and both older models must then hold
    // exactly the same list.
    List<String> server = edit(connect(), DataloreModelTest::texts);
    assertEquals(server, edit(ann, DataloreModelTest::texts));
    assertEquals(server, edit(bob, DataloreModelTest::texts));
  }

  private static List<String> texts(DataloreNotebook notebook) {
    List<String> texts = new ArrayList<>();
    blocks(notebook).forEach(block -> texts.add(block.getType() + " " + block.getText()));
    return texts;
  }
}
