/*
 * Stands in for the notebook server, which is not part of this repository. It is built on the
 * project's own server classes: an OT server for notebooks ("ot") and one for their outputs
 * ("outot"), RPC services ("otrpc": blobs and account settings; "proxyrpc": computations, each call
 * going to the file its routing id names), a Python kernel for each file, all on one loopback
 * WebSocket port.
 */
package notebookserver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import jetbrains.datalore.notebook.common.computation.rpc.ComputationManagementService;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationRpcServicesPersisters;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationRuntimeInfoService;
import jetbrains.datalore.notebook.common.computation.rpc.KernelCompletionService;
import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.notebook.common.content.NotebookEntityWrapperFactory;
import jetbrains.datalore.notebook.common.content.NotebookNodeWrapperFactory;
import jetbrains.datalore.notebook.common.markdownModel.MarkdownBlock;
import jetbrains.datalore.notebook.common.modelFactories.OutputWrapperFactoriesModule;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlockWrapperFactory;
import jetbrains.datalore.notebook.common.workbook.NotebookInputModelNodeFactory;
import jetbrains.datalore.notebook.common.workbook.NotebookWorkbook;
import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationService;
import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationServicePersisters;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceContainer;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.server.BaseOtServer;
import jetbrains.ocelot.ot.model.protocol.server.HasEdtParameters;
import jetbrains.ocelot.ot.model.protocol.server.ServerParameters;
import jetbrains.ocelot.ot.model.protocol.service.OtServerService;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.rpc.server.OtRpcService;
import jetbrains.ocelot.ot.rpc.server.ServerRpcPersistentContext;

/**
 * Start it with the ids of the files to serve ({@code owner/internal}); each gets an empty notebook
 * (a workbook of one worksheet) and an empty output unless it has them. The properties
 * {@code notebook.server.port} (8765 by default; 0 takes any free port) and
 * {@code notebook.blob.dir} ({@code stubs/blobs} by default) set the port and the blob folder.
 * <p>
 * Its program also serves the VFS ({@link VfsServer}, with {@code ComputationService} on "proxyrpc")
 * and the editor page over HTTP on {@code notebook.http.port} (8766 by default).
 */
public class NotebookServer implements AutoCloseable {
  private final BaseOtServer myInputServer = otServer("ot");
  private final BaseOtServer myOutputServer = otServer("outot");
  private final ModelSide myInput;
  private final ModelSide myOutput;
  private final Computations myComputations;
  private final VfsServer myVfs;
  private final ComputationServer myComputationServer;
  private final SocketServer mySocket;

  public NotebookServer(int port, Path blobFolder) {
    myInputServer.start();
    myOutputServer.start();
    myInput = new ModelSide("input", myInputServer, inputContext());
    myOutput = new ModelSide("output", myOutputServer, OutputWrapperFactoriesModule.provideWrapperFactories().create());
    myComputations = new Computations(myInput, myOutput);
    myVfs = new VfsServer(myInput, myOutput);
    myComputationServer = new ComputationServer(myComputations, myVfs);

    OtRpcService rpc = new OtRpcService(true, ServerRpcPersistentContext.newInstance());
    rpc.register(new BlobServer(blobFolder));
    rpc.register(new AccountSettingsServer());

    ServerRpcPersistentContext computationContext = ServerRpcPersistentContext.newInstance();
    ComputationRpcServicesPersisters.register(computationContext);
    ComputationServicePersisters.register(computationContext);
    OtRpcService proxy = new OtRpcService("proxyrpc", computationContext, true);
    proxy.register(ComputationManagementService.class, () -> myComputations);
    proxy.register(ComputationRuntimeInfoService.class, () -> myComputations);
    proxy.register(KernelCompletionService.class, () -> myComputations);
    proxy.register(ComputationService.class, () -> myComputationServer);

    mySocket = new SocketServer(port, new JsonServiceContainer(Arrays.asList(
        new OtServerService("ot", myInputServer), new OtServerService("outot", myOutputServer), rpc, proxy), new JsonObject()));
  }

  /**
   * The file's notebook and output, made empty if the server has none.
   */
  public Async<Void> addFile(String fileId) {
    EntityId id = new EntityId(fileId);
    myVfs.add(VfsEntityId.fromString(fileId));
    Async<NotebookContent> notebook = myInput.root(id, rootId -> {
      NotebookContent content = new NotebookContent(myInput.context(), rootId);
      content.workbook().set(NotebookWorkbook.FACTORY.createWorkbook(myInput.context()));
      return content;
    });
    Async<DataloreContentOutput> output = myOutput.root(id, rootId -> new DataloreContentOutput(myOutput.context(), rootId));
    return Asyncs.parallel(notebook, output);
  }

  public void start() throws InterruptedException {
    mySocket.startAndWait();
  }

  public int getPort() {
    return mySocket.getPort();
  }

  /**
   * Its WebSocket endpoint, with the connections open on it.
   */
  public SocketServer getSocket() {
    return mySocket;
  }

  /**
   * The VFS's REST calls, to be served under {@code /vfs/}.
   */
  public VfsServer getVfs() {
    return myVfs;
  }

  public ComputationServer getComputationServer() {
    return myComputationServer;
  }

  @Override
  public void close() throws InterruptedException {
    mySocket.stop(1000);
    myComputations.close();
    myInput.close();
    myOutput.close();
    myInputServer.close();
    myOutputServer.close();
  }

  public static void main(String[] args) throws Exception {
    NotebookServer server = new NotebookServer(Integer.getInteger("notebook.server.port", 8765), Paths.get(System.getProperty("notebook.blob.dir", "stubs/blobs")));
    for (String fileId : args) {
      CompletableFuture<Void> added = new CompletableFuture<>();
      server.addFile(fileId).onResult(added::complete, added::completeExceptionally);
      added.get();
    }
    server.start();
    System.out.println("Serving " + List.of(args) + " on ws://127.0.0.1:" + server.getPort() + "/");
    WebServer web = new WebServer(Integer.getInteger("notebook.http.port", 8766), server.getVfs(), Paths.get(""));
    System.out.println("Serving the VFS and the editor page on http://127.0.0.1:" + web.getPort() + "/");
  }

  private static BaseOtServer otServer(String name) {
    return new BaseOtServer(new EntityContext(), new Configuration()
        .put(ServerParameters.NAME, name)
        .put(ServerParameters.PERSISTENT_DATA_PROVIDER_FACTORY, InMemoryOtDataProvider.FACTORY)
        .put(ServerParameters.LOADING_POLICY_FACTORY, getter -> (credentials, reference) -> Asyncs.constant(true))
        .put(ServerParameters.OPERATION_RESTRICTIONS_POLICY, (command, data) -> true)
        .put(HasEdtParameters.EDT_MANAGER_FACTORY, ExecutorEdtManager::new));
  }

  /**
   * With the factories that the notebook client uses.
   */
  private static WrapperContext inputContext() {
    WrapperContext context = new WrapperContext();
    context.addEntityWrapperFactory(new NotebookEntityWrapperFactory());
    context.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());
    context.addNodeWrapperFactory(new NotebookInputModelNodeFactory());
    context.addNodeWrapperFactory(new NotebookNodeWrapperFactory());
    context.addNodeWrapperFactory(new PyCodeBlockWrapperFactory());
    context.addNodeWrapperFactory(new TypeMappingNodeFactory(PyCodeBlock.FACTORY));
    context.addNodeWrapperFactory(new TypeMappingNodeFactory(MarkdownBlock.FACTORY));
    return context;
  }
}
