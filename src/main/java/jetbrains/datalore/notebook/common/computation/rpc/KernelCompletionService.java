/*
 * Declares a single RPC call that asks the kernel behind a file for completions of the given code
 * at a cursor position within a block. The call is routed by the file id and answered with a
 * CompleteReply.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import jetbrains.datalore.platform.services.computation.model.completion.CompleteReply;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutableRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutingId;

@OtRpcService(
    name = "KernelCompletionService",
    client = true
)
public interface KernelCompletionService extends RoutableRpcService {
  Async<CompleteReply> completeRequest(@RoutingId VfsEntityId fileId, NodeId blockId, String code, int cursorPos);
}
