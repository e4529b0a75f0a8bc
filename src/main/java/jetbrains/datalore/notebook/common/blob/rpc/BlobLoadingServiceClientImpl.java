/*
 * Client stub for BlobLoadingService: getBlob packs the path into an argument array and sends it
 * through the injected RpcClient, naming the service, the method and the expected result class.
 */
package jetbrains.datalore.notebook.common.blob.rpc;

import jetbrains.datalore.notebook.common.blob.Blob;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;

public class BlobLoadingServiceClientImpl implements BlobLoadingService, ClientRpcService {
  private RpcClient myRpcClient;

  @Override
  public void setClient(RpcClient rpcClient) {
    myRpcClient = rpcClient;
  }

  @Override
  public Async<Blob> getBlob(BlobPath blobPath) {
    Object[] args = {
      blobPath
    };
    return this.myRpcClient.send("BlobLoadingService", "getBlob", "jetbrains.datalore.notebook.common.blob.Blob", args);
  }
}
