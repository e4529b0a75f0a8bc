/*
 * Part of the notebook server's stand-in: its blob store, the files under one folder.
 */
package notebookserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jetbrains.datalore.notebook.common.blob.Blob;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoaderPersisters;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoadingService;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.ot.rpc.RpcServiceFactory;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

/**
 * A blob's path names a file under the folder; a path that leads out of it, or to no file, fails.
 */
public class BlobServer implements RpcServiceFactory<BlobLoadingService>, BlobLoadingService {
  private final Path myFolder;

  BlobServer(Path folder) {
    myFolder = folder.toAbsolutePath().normalize();
  }

  @Override
  public Async<Blob> getBlob(BlobPath path) {
    Path file = myFolder.resolve(path.getPath()).normalize();
    if (!file.startsWith(myFolder) || !Files.isRegularFile(file)) {
      return Asyncs.failure(new IllegalArgumentException("No blob " + path.getPath()));
    }
    try {
      return Asyncs.constant(new Blob(Files.readAllBytes(file)));
    } catch (IOException e) {
      return Asyncs.failure(new IllegalStateException("Cannot read blob " + path.getPath() + ": " + e.getMessage()));
    }
  }

  @Override
  public Class<BlobLoadingService> getServiceInterface() {
    return BlobLoadingService.class;
  }

  @Override
  public BlobLoadingService createService() {
    return this;
  }

  @Override
  public void registerPersisters(RpcPersistentContext context) {
    BlobLoaderPersisters.register(context);
  }
}
