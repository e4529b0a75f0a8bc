/*
 * Client stub for KernelCompletionService that sends the file id, block id, code and cursor
 * position through the injected RpcClient, routed by the file's routing key, expecting a
 * CompleteReply.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import jetbrains.datalore.platform.services.computation.model.completion.CompleteReply;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;

public class KernelCompletionServiceClientImpl implements KernelCompletionService, ClientRpcService {
  private RpcClient myRpcClient;

  @Override
  public void setClient(RpcClient rpcClient) {
    myRpcClient = rpcClient;
  }

  @Override
  public Async<CompleteReply> completeRequest(VfsEntityId fileId, NodeId blockId, String code, int cursorPos) {
    // Order must match the declared parameters.
    Object[] args = {
      fileId,
      blockId,
      code,
      cursorPos
    };
    return this.myRpcClient.send("KernelCompletionService", "completeRequest", "jetbrains.datalore.platform.services.computation.model.completion.CompleteReply", args, fileId.getRoutingKey());
  }
}
