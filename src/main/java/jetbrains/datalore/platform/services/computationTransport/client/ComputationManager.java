/*
 * Gives the UI a file-scoped view of the computation service. Each action reads the current file
 * id from the editor file controller at the moment it is called, and forwards it as the routing
 * id. Each one returns the service's Async unchanged. The connection state is passed through from
 * the service, so callers can wait for connection before sending.
 */
package jetbrains.datalore.platform.services.computationTransport.client;

import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationService;
import jetbrains.datalore.platform.services.editor.fileController.EditorFileController;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.observable.property.ReadableProperty;

public class ComputationManager {
    private final ComputationService myService;
    private final EditorFileController myEditorFileController;

    public ComputationManager(ComputationService service, EditorFileController editorFileController) {
        myService = service;
        myEditorFileController = editorFileController;
    }

    /**
     * The service's own connection property; it is not copied.
     */
    public ReadableProperty<Boolean> connected() {
        return myService.connected();
    }

    /**
     * A keep-alive for the current file. OtEngine calls it right away and then again on a fixed
     * period.
     */
    public Async<Void> clientHeartbeat() {
        return myService.clientHeartbeat(myEditorFileController.getFileId());
    }

    public Async<Void> restartComputation() {
        return myService.restartComputation(myEditorFileController.getFileId());
    }

    public Async<Void> killComputation() {
        return myService.killComputation(myEditorFileController.getFileId());
    }

    /**
     * Changes the instance type of the current file's computation. Only the file id is used for
     * routing; the instance type id is the payload.
     */
    public Async<Void> setInstanceTypeId(InstanceTypeId instanceTypeId) {
        return myService.setInstanceTypeId(myEditorFileController.getFileId(), instanceTypeId);
    }
}
