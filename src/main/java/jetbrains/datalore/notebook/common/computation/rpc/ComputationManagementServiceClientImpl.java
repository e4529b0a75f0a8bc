/*
 * Client stub for ComputationManagementService that turns each call into an RpcClient send naming
 * the service, the method and java.lang.Void as the result type. Arguments are packed in
 * declaration order and the file id's routing key is passed last, so requests are routed by file.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;

public class ComputationManagementServiceClientImpl implements ComputationManagementService, ClientRpcService {
  private RpcClient myRpcClient;

  @Override
  public void setClient(RpcClient rpcClient) {
    myRpcClient = rpcClient;
  }

  @Override
  public Async<Void> interruptKernel(VfsEntityId entityId) {
    Object[] args = {
      entityId
    };
    return this.myRpcClient.send("ComputationManagementService", "interruptKernel", "java.lang.Void", args, entityId.getRoutingKey());
  }

  @Override
  public Async<Void> restartKernel(VfsEntityId entityId) {
    Object[] args = {
      entityId
    };
    return this.myRpcClient.send("ComputationManagementService", "restartKernel", "java.lang.Void", args, entityId.getRoutingKey());
  }

  @Override
  public Async<Void> setKernelType(VfsEntityId entityId, KernelType kernelType) {
    // Argument order must match the service signature: file id first, then kernel type.
    Object[] args = {
        entityId,
      kernelType
    };
    return this.myRpcClient.send("ComputationManagementService", "setKernelType", "java.lang.Void", args, entityId.getRoutingKey());
  }

  @Override
  public Async<Void> computeBlock(VfsEntityId entityId, NodeId inputBlockId) {
    // Only the file id contributes to routing; the block id is just a payload argument.
    Object[] args = {
        entityId,
        inputBlockId
    };
    return this.myRpcClient.send("ComputationManagementService", "computeBlock", "java.lang.Void", args, entityId.getRoutingKey());
  }

  @Override
  public Async<Void> computeBlocks(VfsEntityId entityId) {
    Object[] args = {
      entityId
    };
    return this.myRpcClient.send("ComputationManagementService", "computeBlocks", "java.lang.Void", args, entityId.getRoutingKey());
  }
}
