/*
 * Exposes a wired client session as a DataloreModel. Connection control and status come from the
 * socket manager. Notebook and output trees are loaded as roots of the input and output wrapper
 * contexts and wrapped as NotebookImpl and DataloreOutputsImpl. Blob loading and cell runs go
 * straight to the two RPC service clients. otReady completes when the endpoint container first
 * reports a configuration, and dispose stops the socket and then finishes the EDT.
 */
package jetbrains.datalore.notebook.impl;

import jetbrains.datalore.notebook.api.DataloreModel;
import jetbrains.datalore.notebook.api.DataloreNotebook;
import jetbrains.datalore.notebook.api.DataloreOutputs;
import jetbrains.datalore.notebook.common.blob.Blob;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoadingService;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationManagementService;
import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.edt.EdtManager;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.transport.socket.SocketManager;

final class DataloreModelImpl implements DataloreModel {
    private final SocketManager mySocketManager;
    private final WrapperContext myInputContext;
    private final WrapperContext myOutputContext;
    private final BlobLoadingService myBlobLoadingService;
    private final ComputationManagementService myComputationManagementService;
    /**
     * Completed by the first configuration event and never reset here, so later configuration
     * events produce no new signal.
     */
    private final SimpleAsync<Void> myOtReadyAsync;
    private final EdtManager myEdtManager;

    DataloreModelImpl(SocketManager socketManager, 
                      ServiceEndpointContainer endpointContainer, 
                      WrapperContext inputContext, 
                      WrapperContext outputContext, 
                      BlobLoadingService blobLoadingService,
                      ComputationManagementService computationManagementService, 
                      EdtManager edtManager) {
        mySocketManager = socketManager;
        myInputContext = inputContext;
        myOutputContext = outputContext;
        myBlobLoadingService = blobLoadingService;
        myComputationManagementService = computationManagementService;
        myOtReadyAsync = new SimpleAsync<>();
        myEdtManager = edtManager;

        // Resolve once on the first configuration event, then unsubscribe.
        Value<Registration> registration = new Value<>();
        // The handler needs its own registration to unsubscribe, so it reads it through a holder
        // filled with the result of addHandler; the event state itself is ignored.
        registration.set(endpointContainer.config().addHandler(state -> {
            myOtReadyAsync.success(null);
            registration.get().remove();
        }));
    }

    @Override
    public void connect() {
        mySocketManager.start();
    }

    @Override
    public ReadableProperty<Boolean> connected() {
        return mySocketManager.connected();
    }

    @Override
    public Async<Void> otReady() {
        return myOtReadyAsync;
    }

    @Override
    public Async<DataloreNotebook> load(EntityId entityId) {
        // Loading is asynchronous; the mapped Async yields a NotebookImpl over the loaded
        // NotebookContent root.
        return myInputContext
                .<NotebookContent>loadRoot(entityId)
                .map(NotebookImpl::new);
    }

    @Override
    public Async<DataloreOutputs> loadOutput(EntityId entityId) {
        // Same pattern on the output context, yielding a DataloreOutputsImpl over the
        // DataloreContentOutput root.
        return myOutputContext
                .<DataloreContentOutput>loadRoot(entityId)
                .map(DataloreOutputsImpl::new);
    }

    @Override
    public Async<Blob> loadBlob(BlobPath blobPath) {
        return myBlobLoadingService.getBlob(blobPath);
    }

    @Override
    public Async<Void> runCell(VfsEntityId fileId, NodeId cellId) {
        // Delegates to the computation client from the proxy endpoint; the returned Async is that
        // call's result.
        return myComputationManagementService.computeBlock(fileId, cellId);
    }

    @Override
    public void dispose() {
        // The socket is stopped before the thread it was given is finished.
        mySocketManager.stop();
        myEdtManager.finish();
    }

    @Override
    public void executeInputCommand(Runnable runnable) {
        // Runs the runnable through the input context's command processor, the same processor on
        // which NotebookImpl listens for external operations.
        myInputContext.get(EntityContextCommandProcessor.KEY).execute(runnable);
    }
}
