/*
 * Builds a DataloreModel by wiring one event dispatch thread, one service-endpoint container and
 * two wrapper contexts into a socket manager. create registers two RPC endpoints, a default one
 * and one named proxyrpc with its own credentials. Each gets its client service and the persisters
 * its calls need. It then adds two configurable OT endpoints: one binding the input context and
 * one, named outot, binding the output context. The same EDT is given to both OT clients, their
 * endpoints and the socket manager. The service clients are read back from the endpoints after
 * registration and handed with everything else to DataloreModelImpl, whose dispose stops the
 * socket and finishes the EDT.
 */
package jetbrains.datalore.notebook.impl;

import jetbrains.datalore.notebook.api.DataloreModel;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoaderPersisters;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoadingService;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoadingServiceClientImpl;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationManagementService;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationManagementServiceClientImpl;
import jetbrains.datalore.notebook.common.content.NotebookEntityWrapperFactory;
import jetbrains.datalore.notebook.common.content.NotebookNodeWrapperFactory;
import jetbrains.datalore.notebook.common.markdownModel.MarkdownBlock;
import jetbrains.datalore.notebook.common.modelFactories.OutputWrapperFactoriesModule;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlockWrapperFactory;
import jetbrains.datalore.notebook.common.workbook.NotebookInputModelNodeFactory;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.ot.commons.protocol.ClientId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersisters;
import jetbrains.ocelot.ot.model.protocol.client.Client;
import jetbrains.ocelot.ot.model.protocol.service.OtServiceEndpoint;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.java.JavaClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.transport.socket.SocketFactory;
import jetbrains.ocelot.ot.transport.socket.SocketManager;

public final class DataloreModelFactory {
    public static DataloreModel create(String url, SocketFactory socketFactory) {
        // The manager owns the thread that every OT client, endpoint and the socket manager below
        // are given; DataloreModelImpl.dispose finishes it.
        ExecutorEdtManager edtManager = new ExecutorEdtManager("Datalore socket");
        EventDispatchThread edt = edtManager.getEdt();

        ServiceEndpointContainer container = new ServiceEndpointContainer();

        // Both RPC endpoints are built with this one context, so the persisters either helper
        // registers go into the context both of them use.
        ClientRpcPersistentContext ctx = new JavaClientRpcPersistentContext();

        RpcServiceEndpoint rpcServiceEndpoint = new RpcServiceEndpoint(ctx);
        // The blob client registered here is the one read back from this endpoint's container
        // further down.
        registerRpcServices(ctx, rpcServiceEndpoint);
        container.addService(rpcServiceEndpoint);

        RpcServiceEndpoint proxyRpcEndpoint = new RpcServiceEndpoint("proxyrpc", ctx, new Credentials("app-rpc-endpoints"));
        registerProxyRpcServices(ctx, proxyRpcEndpoint);
        container.addService(proxyRpcEndpoint);

        WrapperContext inputContext = new WrapperContext();
        // Output wrapper factories come preconfigured from the module, while the input context
        // starts empty and is filled below.
        WrapperContext outputContext = OutputWrapperFactoriesModule.provideWrapperFactories().create();

        inputContext.addEntityWrapperFactory(new NotebookEntityWrapperFactory());
        inputContext.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());

        inputContext.addNodeWrapperFactory(new NotebookInputModelNodeFactory());
        inputContext.addNodeWrapperFactory(new NotebookNodeWrapperFactory());
        inputContext.addNodeWrapperFactory(new PyCodeBlockWrapperFactory());

        // Type mappings for the code and markdown block factories, the two block kinds that
        // BlockImpl and WorksheetImpl recognise.
        inputContext.addNodeWrapperFactory(new TypeMappingNodeFactory(PyCodeBlock.FACTORY));
        inputContext.addNodeWrapperFactory(new TypeMappingNodeFactory(MarkdownBlock.FACTORY));

        // Each configurable service is a factory taking the configuration the container supplies;
        // the OT client is created and bound inside it, against the input context and the shared
        // EDT.
        container.addConfigurableService(configuration -> {
            Client inputClient = Client.createAndBind(false, inputContext, edt);
            return new OtServiceEndpoint(inputClient, configuration, edt);
        });

        // Built the same way as the input endpoint, but named outot and bound to the output
        // context.
        container.addConfigurableService(configuration -> {
            Client outputClient = Client.createAndBind(false, outputContext, edt);
            return new OtServiceEndpoint("outot", outputClient, configuration, edt, true);
        });


        // A fresh client id for each model, passed to the socket manager with the container, URL
        // and socket factory.
        ClientId clientId = new ClientId();
        SocketManager socketManager = new SocketManager(container, url, socketFactory, edt, clientId);

        // Each lookup reads from the container of the endpoint the client was registered on: blobs
        // on the default endpoint, computation on the proxy endpoint.
        BlobLoadingService blobLoadingService = rpcServiceEndpoint.getServiceContainer().getService(BlobLoadingService.class);
        ComputationManagementService computationManagementService = proxyRpcEndpoint.getServiceContainer().getService(ComputationManagementService.class);

        return new DataloreModelImpl(socketManager, container, inputContext, outputContext, 
                blobLoadingService, computationManagementService, edtManager);
    }

    /**
     * Registers the blob loading client on the default endpoint, and the blob persisters into the
     * shared context.
     */
    private static void registerRpcServices(ClientRpcPersistentContext context, RpcServiceEndpoint endpoint) {
        endpoint.getServiceContainer()
                .register(BlobLoadingService.class, new BlobLoadingServiceClientImpl());

        BlobLoaderPersisters.register(context);
    }

    /**
     * Registers the computation client on the proxy endpoint, plus persisters for the VfsEntityId
     * and NodeId values that runCell passes to computeBlock.
     */
    private static void registerProxyRpcServices(ClientRpcPersistentContext context, RpcServiceEndpoint proxyEndpoint) {
        proxyEndpoint.getServiceContainer().register(ComputationManagementService.class, 
                new ComputationManagementServiceClientImpl());

        context.register(VfsEntityId.class, VfsEntityIdPersister.INSTANCE);
        context.register(NodeId.class, IdPersisters.nodeIdPersister());
    }

    /**
     * No instances; the class only offers the static create.
     */
    private DataloreModelFactory() {
    }
}
