/*
 * Registers string persisters for BlobPath and Blob in an RPC persistent context, so blob requests
 * and replies can cross the RPC boundary as text. register returns the same context it was given,
 * so it can be chained with other registrations.
 */
package jetbrains.datalore.notebook.common.blob.rpc;

import jetbrains.datalore.notebook.common.blob.Blob;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.notebook.common.blob.BlobUtil;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

public final class BlobLoaderPersisters {
  public static RpcPersistentContext register(RpcPersistentContext context) {
    context.register(BlobPath.class, new BlobPathPersister());
    context.register(Blob.class, new BlobPersister());
    return context;
  }

  private BlobLoaderPersisters() {}


  private static class BlobPathPersister implements Persister<BlobPath> {
    @Override
    public BlobPath deserialize(String value) {
      return new BlobPath(value);
    }

    @Override
    public String serialize(BlobPath value) {
      return value.getPath();
    }
  }

  private static class BlobPersister implements Persister<Blob> {
    @Override
    public Blob deserialize(String value) {
      // Null passes through in both directions; non-null blobs go through BlobUtil's string
      // conversion.
      return value == null ? null : BlobUtil.stringToBlob(value);
    }

    @Override
    public String serialize(Blob value) {
      return value == null ? null : BlobUtil.blobToString(value);
    }
  }
}
