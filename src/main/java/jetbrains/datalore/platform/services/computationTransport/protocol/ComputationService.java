/*
 * Declares the client side of the computation RPC service, registered under RPC_SERVICE_NAME.
 * Every call carries the file id as its routing id, so requests for one file are routed by that
 * id. The connection status inherited from HasConnectionStatus tells callers when calls can be
 * sent.
 */
package jetbrains.datalore.platform.services.computationTransport.protocol;

import jetbrains.datalore.platform.services.computationTransport.ComputationServiceConstants;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;
import jetbrains.ocelot.ot.rpc.client.HasConnectionStatus;
import jetbrains.ocelot.ot.rpc.routing.RoutableRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutingId;

@OtRpcService(client = true, name = ComputationServiceConstants.RPC_SERVICE_NAME)
public interface ComputationService extends RoutableRpcService, HasConnectionStatus {

    /**
     * The Client should invoke the ComputationService.clientHeartbeat method regularly
     * to signal the ComputationService that the client is alive.
     */
    Async<Void> clientHeartbeat(@RoutingId VfsEntityId fileId);

    /**
     * Restarts the computation.
     */
    Async<Void> restartComputation(@RoutingId VfsEntityId fileId);

    /**
     * Changes the instance type used for the file's computation. Only fileId is a routing id;
     * instanceTypeId is sent as a plain argument.
     */
    Async<Void> setInstanceTypeId(@RoutingId VfsEntityId fileId, InstanceTypeId instanceTypeId);

    /**
     * Kills the computation.
     */
    Async<Void> killComputation(@RoutingId VfsEntityId fileId);
}
