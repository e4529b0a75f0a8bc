/*
 * Reuses the general view-model JSON form for a single file. toJson hands the value on unchanged,
 * and fromJson lets the general persister pick the class and then casts, so an object whose "file"
 * flag is false throws ClassCastException. The shared-files and all-files lists are read through
 * it.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api.persisters;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * The same JSON form as {@link VfsEntityViewModelPersister}, read back as a file only.
 */
public final class VfsFileViewModelPersister implements JsonPersister<VfsFileViewModel> {
  public static final VfsFileViewModelPersister INSTANCE = new VfsFileViewModelPersister();

  private VfsFileViewModelPersister() {
  }

  @Override
  public JsonValue toJson(VfsFileViewModel value) {
    return VfsEntityViewModelPersister.INSTANCE.toJson(value);
  }

  @Override
  public VfsFileViewModel fromJson(JsonValue value) {
    return (VfsFileViewModel) VfsEntityViewModelPersister.INSTANCE.fromJson(value);
  }
}
