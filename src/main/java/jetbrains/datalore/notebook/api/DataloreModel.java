/*
 * Declares the notebook model's lifecycle and loading operations: connect and watch the connected
 * property, wait for OT readiness, load a notebook, its outputs or a blob asynchronously, run a
 * cell, run input commands, and dispose.
 */
package jetbrains.datalore.notebook.api;

import jetbrains.datalore.notebook.common.blob.Blob;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;

public interface DataloreModel {
  void connect();
  ReadableProperty<Boolean> connected();
  Async<Void> otReady();
  Async<DataloreNotebook> load(EntityId fileId);
  Async<DataloreOutputs> loadOutput(EntityId fileId);
  Async<Blob> loadBlob(BlobPath blobPath);
  Async<Void> runCell(VfsEntityId fileId, NodeId cellId);
  void dispose();
  void executeInputCommand(Runnable command);
}
