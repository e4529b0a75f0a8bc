/*
 * Exposes BlobLoader as an RPC service named BlobLoadingService, annotated for client use.
 */
package jetbrains.datalore.notebook.common.blob.rpc;

import jetbrains.datalore.notebook.common.blob.BlobLoader;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;

@OtRpcService(
    name = "BlobLoadingService",
    client = true
)
public interface BlobLoadingService extends RpcService, BlobLoader {
}
