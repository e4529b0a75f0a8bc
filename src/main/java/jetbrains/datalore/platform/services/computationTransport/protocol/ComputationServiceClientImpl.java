/*
 * Hand-written RPC stub for ComputationService. Before any call, the RPC framework must inject a
 * client through setClient and a connection property through setConnected. Each call packs its
 * arguments into an Object array in the interface's parameter order. It then sends that array
 * through the client, with the service name, method name and result type name, and uses the file
 * id's routing key. The client's Async is returned as is.
 */
package jetbrains.datalore.platform.services.computationTransport.protocol;

import jetbrains.datalore.platform.services.computationTransport.ComputationServiceConstants;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;
import jetbrains.ocelot.ot.rpc.client.RpcServiceWithConnectionStatus;

public class ComputationServiceClientImpl implements ComputationService, ClientRpcService, RpcServiceWithConnectionStatus {
    /**
     * Set by setClient; every call dereferences it, so calling before injection fails.
     */
    private RpcClient myRpcClient;
    private ReadableProperty<Boolean> myConnected;

    /**
     * Injection point used by the RPC framework; a later call replaces the client for all
     * subsequent requests.
     */
    @Override
    public void setClient(RpcClient client) {
        myRpcClient = client;
    }

    @Override
    public void setConnected(ReadableProperty<Boolean> connected) {
        myConnected = connected;
    }

    /**
     * Fails fast with IllegalStateException when setConnected has not yet been called, rather than
     * returning null.
     */
    @Override
    public ReadableProperty<Boolean> connected() {
        if (myConnected == null) {
            throw new IllegalStateException("myConnected not initialized");
        }
        return myConnected;
    }

    @Override
    public Async<Void> clientHeartbeat(VfsEntityId inputId) {
        // The argument order must match the remote method's parameters, because the array is sent
        // positionally.
        Object[] args = new Object[]{inputId};

        // The method name string and "java.lang.Void" must match the declared method and its
        // result type. Renaming the interface method without changing this string would break the
        // call.
        return myRpcClient.send(
                ComputationServiceConstants.RPC_SERVICE_NAME,
                "clientHeartbeat",
                "java.lang.Void",
                args,
                inputId.getRoutingKey());
    }

    @Override
    public Async<Void> restartComputation(VfsEntityId inputId) {
        Object[] args = new Object[]{inputId};

        return myRpcClient.send(
                ComputationServiceConstants.RPC_SERVICE_NAME,
                "restartComputation",
                "java.lang.Void",
                args,
                inputId.getRoutingKey());
    }

    @Override
    public Async<Void> setInstanceTypeId(VfsEntityId fileId, InstanceTypeId instanceTypeId) {
        // Two arguments are sent, but only fileId supplies the routing key.
        Object[] args = new Object[]{fileId, instanceTypeId};

        return myRpcClient.send(
                ComputationServiceConstants.RPC_SERVICE_NAME,
                "setInstanceTypeId",
                "java.lang.Void",
                args,
                fileId.getRoutingKey());
    }

    @Override
    public Async<Void> killComputation(VfsEntityId inputId) {
        Object[] args = new Object[]{inputId};

        return myRpcClient.send(
                ComputationServiceConstants.RPC_SERVICE_NAME,
                "killComputation",
                "java.lang.Void",
                args,
                inputId.getRoutingKey());
    }
}
