/*
 * Assembles the client side of an editor connection on the JavaScript event-dispatch thread. It
 * creates an RPC endpoint for the computation service, two OT clients for the input and output
 * models, and a socket manager that carries every endpoint over one WebSocket. On top of these
 * models it builds a file controller, a computation manager and an OT engine. Everything is wired
 * in the constructor, but the socket is not opened until start() is called, so callers can
 * register handlers and request a file load first.
 */
package editorexample;

import javax.inject.Provider;

import jetbrains.datalore.notebook.common.content.NotebookEntityWrapperFactory;
import jetbrains.datalore.notebook.common.content.NotebookNodeWrapperFactory;
import jetbrains.datalore.notebook.common.markdownModel.MarkdownBlock;
import jetbrains.datalore.notebook.common.modelFactories.OutputWrapperFactoriesModule;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlockWrapperFactory;
import jetbrains.datalore.notebook.common.workbook.NotebookInputModelNodeFactory;
import jetbrains.datalore.platform.services.computationTransport.ComputationServiceConstants;
import jetbrains.datalore.platform.services.computationTransport.client.ComputationManager;
import jetbrains.datalore.platform.services.computationTransport.client.OtEngine;
import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationService;
import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationServiceClientImpl;
import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationServicePersisters;
import jetbrains.datalore.platform.services.editor.fileController.EditorFileController;
import jetbrains.datalore.platform.services.editor.fileController.EditorFileControllerModule_ProvideEditorFileControllerFactory;
import jetbrains.datalore.platform.services.editor.fileController.EditorFileControllerModule_ProvideVfsServiceFactory;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.datalore.platform.services.vfs.shared.service.VfsService;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.jsEdt.JsEventDispatchThread;
import jetbrains.ocelot.ot.commons.protocol.ClientId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.model.protocol.client.Client;
import jetbrains.ocelot.ot.model.protocol.service.OtServiceEndpoint;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.rpc.ClientKind;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.transport.socket.SocketManager;

/**
 * The editor's file session in the browser, on its event loop: the input and output models, each
 * with its OT client ("ot", "outot"), the computation service ("proxyrpc"), the socket that
 * carries them, the file controller with its VFS, the computation manager and a started OtEngine.
 * {@link #start()} connects.
 */
public final class EditorSession {
  private final SocketManager mySocketManager;
  private final Provider<EditorFileController> myControllers;
  private final EditorFileController myController;
  private final VfsService myVfs;
  private final ComputationManager myComputationManager;
  private final OtEngine myOtEngine;

  public EditorSession(String socketUrl) {
    // All clients, endpoints and the socket manager below are given this one dispatch thread.
    EventDispatchThread edt = JsEventDispatchThread.INSTANCE;
    // Collects every service endpoint; the socket manager built below carries all of them over its
    // single connection.
    ServiceEndpointContainer container = new ServiceEndpointContainer();

    // Values go by their own persisters only: a browser has no Java serialization.
    ClientRpcPersistentContext rpcContext = new ClientRpcPersistentContext(null, ClientKind.DEFAULT, null);
    // The persisters are registered before the endpoint is created, so the endpoint's context
    // already knows how to encode the computation service's values.
    ComputationServicePersisters.register(rpcContext);
    RpcServiceEndpoint proxyRpc = new RpcServiceEndpoint(ComputationServiceConstants.PROXY_RPC_CONTAINER_NAME, rpcContext,
        new Credentials("app-rpc-endpoints"));
    // Registers the client implementation under the ComputationService interface. The computation
    // manager below fetches it back from this same container.
    proxyRpc.getServiceContainer().register(ComputationService.class, new ComputationServiceClientImpl());
    container.addService(proxyRpc);

    // Wrappers for the input model: entity factories for notebook and file-system entities, node
    // factories for the notebook structure, and type mappings for Python code and Markdown blocks.
    WrapperContext input = new WrapperContext();
    input.addEntityWrapperFactory(new NotebookEntityWrapperFactory());
    input.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());
    input.addNodeWrapperFactory(new NotebookInputModelNodeFactory());
    input.addNodeWrapperFactory(new NotebookNodeWrapperFactory());
    input.addNodeWrapperFactory(new PyCodeBlockWrapperFactory());
    input.addNodeWrapperFactory(new TypeMappingNodeFactory(PyCodeBlock.FACTORY));
    input.addNodeWrapperFactory(new TypeMappingNodeFactory(MarkdownBlock.FACTORY));
    WrapperContext output = OutputWrapperFactoriesModule.provideWrapperFactories().create();
    // Bound at once, so that the controller can load its file before the connection comes.
    Client inputClient = Client.createAndBind(false, input, edt);
    Client outputClient = Client.createAndBind(false, output, edt);
    // The input client is served under the endpoint's default name and the output client under the
    // output OT service name. The container creates each endpoint with its own configuration.
    container.addConfigurableService(configuration -> new OtServiceEndpoint(inputClient, configuration, edt));
    container.addConfigurableService(configuration -> new OtServiceEndpoint(ComputationServiceConstants.OUTPUT_OT_SERVICE_NAME,
        outputClient, configuration, edt, true));
    // Every session gets a fresh ClientId, and the socket is only created here; it is not opened
    // until start().
    mySocketManager = new SocketManager(container, socketUrl, new BrowserSocketFactory(), edt, new ClientId());

    myVfs = EditorFileControllerModule_ProvideVfsServiceFactory.create().get();
    // The provider receives suppliers of the same two models and the same VFS, so every controller
    // it yields, including those from newController(), works on these shared objects. myVfs is
    // assigned on the previous line, so the supplier never reads it unset.
    myControllers = EditorFileControllerModule_ProvideEditorFileControllerFactory.create(() -> input, () -> output, () -> myVfs);
    myController = myControllers.get();
    // The manager reaches the computation service through the client registered on the proxy RPC
    // endpoint, and it acts on the main controller.
    myComputationManager = new ComputationManager(proxyRpc.getServiceContainer().getService(ComputationService.class), myController);
    myOtEngine = new OtEngine(myComputationManager);
    // The engine is started here in the constructor, before the socket connects.
    myOtEngine.start();
  }

  public void start() {
    // Opens the connection. EditorPage calls this last, after it has added its handlers and
    // requested the load.
    mySocketManager.start();
  }

  public EditorFileController getController() {
    return myController;
  }

  /**
   * Another controller on the same models and VFS, for another file.
   */
  public EditorFileController newController() {
    return myControllers.get();
  }

  public VfsService getVfs() {
    return myVfs;
  }

  public ComputationManager getComputationManager() {
    return myComputationManager;
  }

  public OtEngine getOtEngine() {
    return myOtEngine;
  }
}
