/*
 * Fetches the blob stored at a path, with the result delivered asynchronously.
 */
package jetbrains.datalore.notebook.common.blob;

import jetbrains.ocelot.base.async.Async;

public interface BlobLoader {
  Async<Blob> getBlob(BlobPath path);
}
