/*
 * Reuses the general view-model JSON form for a single folder. toJson hands the value on
 * unchanged, since a folder view model is an entity view model. fromJson lets the general
 * persister pick the class and then casts, so an object whose "file" flag is true throws
 * ClassCastException.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api.persisters;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolderViewModel;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * The same JSON form as {@link VfsEntityViewModelPersister}, read back as a folder only.
 */
public final class VfsFolderViewModelPersister implements JsonPersister<VfsFolderViewModel> {
  public static final VfsFolderViewModelPersister INSTANCE = new VfsFolderViewModelPersister();

  private VfsFolderViewModelPersister() {
  }

  @Override
  public JsonValue toJson(VfsFolderViewModel value) {
    return VfsEntityViewModelPersister.INSTANCE.toJson(value);
  }

  @Override
  public VfsFolderViewModel fromJson(JsonValue value) {
    return (VfsFolderViewModel) VfsEntityViewModelPersister.INSTANCE.fromJson(value);
  }
}
