/*
 * Declares kernel control operations for a notebook file over RPC: interrupt, restart, change
 * kernel type, and compute one input block or all blocks. Each method takes the file id marked
 * @RoutingId, so calls are routed by that file, and returns an Async completing with no value.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutableRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutingId;

@OtRpcService(
    name = "ComputationManagementService",
    client = true
)
public interface ComputationManagementService extends RoutableRpcService {
  Async<Void> interruptKernel(@RoutingId VfsEntityId fileId);
  Async<Void> restartKernel(@RoutingId VfsEntityId fileId);
  Async<Void> setKernelType(@RoutingId VfsEntityId fileId, KernelType kernelType);
  Async<Void> computeBlock(@RoutingId VfsEntityId fileId, NodeId inputBlockId);
  Async<Void> computeBlocks(@RoutingId VfsEntityId fileId);
}
