/*
 * Writes a file or folder view model as one flat JSON object and reads it back, choosing the class
 * by the "file" flag. toJson writes the shared fields, then adds the file-only ones when the
 * entity is a VfsFile. fromJson reads the shared fields and returns a folder when the flag is
 * false; only otherwise does it read the file fields. The FieldSpec constants fix each JSON key
 * and its persister, so the two directions stay in step only while both use the same constants.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api.persisters;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.instanceType.persistence.InstanceTypeIdPersister;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntity;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolder;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolderViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceId;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * A file or folder view model as one JSON object: the entity's fields, the access level and the
 * favorite flag; "file" tells which, and a file adds its kernel, instance type and flags.
 */
public final class VfsEntityViewModelPersister extends JsonPersisterBase<VfsEntityViewModel> {
  public static final VfsEntityViewModelPersister INSTANCE = new VfsEntityViewModelPersister();

  /**
   * Instance type ids are stored as their serialized string, which may be absent, hence the
   * nullable wrapper.
   */
  private static final JsonPersister<String> NULLABLE_STRING = JsonPersisters.nullable(JsonPersisters.STRING);
  private static final FieldSpec<VfsEntityId> ID = new FieldSpec<>("id", VfsEntityIdPersister.INSTANCE);
  /**
   * The id persister turns a null id into JSON null and reads any non-string value back as null.
   */
  private static final FieldSpec<VfsEntityId> PARENT_ID = new FieldSpec<>("parentId", VfsEntityIdPersister.INSTANCE);
  /**
   * The workspace id is kept as its string form: toJson calls toStringId and fromJson rebuilds it
   * with VfsWorkspaceId.fromString.
   */
  private static final FieldSpec<String> WORKSPACE_ID = new FieldSpec<>("workspaceId", JsonPersisters.STRING);
  private static final FieldSpec<String> NAME = new FieldSpec<>("name", JsonPersisters.STRING);
  private static final FieldSpec<Long> MODIFICATION_TIME = new FieldSpec<>("modificationTime", JsonPersisters.LONG);
  private static final FieldSpec<AccessLevel> ACCESS_LEVEL = new FieldSpec<>("accessLevel", JsonPersisters.forEnum(AccessLevel.class));
  private static final FieldSpec<Boolean> FAVORITE = new FieldSpec<>("favorite", JsonPersisters.BOOLEAN);
  private static final FieldSpec<Boolean> FILE = new FieldSpec<>("file", JsonPersisters.BOOLEAN);
  /**
   * The kernel type may be null, so the enum persister is wrapped as nullable.
   */
  private static final FieldSpec<KernelType> KERNEL_TYPE =
      new FieldSpec<>("kernelType", JsonPersisters.nullable(JsonPersisters.forEnum(KernelType.class)));
  private static final FieldSpec<String> INSTANCE_TYPE_ID = new FieldSpec<>("instanceTypeId", NULLABLE_STRING);
  private static final FieldSpec<Boolean> RUN_IN_BACKGROUND = new FieldSpec<>("runInBackground", JsonPersisters.BOOLEAN);
  private static final FieldSpec<Boolean> CAN_BE_SHARED = new FieldSpec<>("canBeShared", JsonPersisters.BOOLEAN);

  private VfsEntityViewModelPersister() {
  }

  @Override
  public JsonValue toJson(VfsEntityViewModel value) {
    JsonObject json = new JsonObject();
    VfsEntity entity = value.getVfsEntity();
    writeField(entity.getId(), json, ID);
    writeField(entity.getParentId(), json, PARENT_ID);
    writeField(entity.getWorkspaceId().toStringId(), json, WORKSPACE_ID);
    writeField(entity.getName(), json, NAME);
    writeField(entity.getModificationTime(), json, MODIFICATION_TIME);
    writeField(value.getAccessLevel(), json, ACCESS_LEVEL);
    writeField(value.isFavorite(), json, FAVORITE);
    // The kind comes from the entity's runtime class: any VfsFile entity is written as a file,
    // whatever view model wraps it.
    boolean isFile = entity instanceof VfsFile;
    writeField(isFile, json, FILE);
    if (isFile) {
      VfsFile file = (VfsFile) entity;
      writeField(file.getKernelType(), json, KERNEL_TYPE);
      writeField(InstanceTypeIdPersister.INSTANCE.serialize(file.getInstanceTypeId()), json, INSTANCE_TYPE_ID);
      writeField(file.isRunInBackground(), json, RUN_IN_BACKGROUND);
      // canBeShared is written only for files, and fromJson reads it only on the file path, so a
      // folder's object never carries it.
      writeField(value.canBeShared(), json, CAN_BE_SHARED);
    }
    return json;
  }

  /**
   * Gives a {@link VfsFileViewModel} or a {@link VfsFolderViewModel}, as "file" says.
   */
  @Override
  public VfsEntityViewModel fromJson(JsonValue value) {
    // The value must be a JSON object; anything else fails this cast with ClassCastException.
    JsonObject json = (JsonObject) value;
    VfsEntityId id = readField(json, ID);
    VfsEntityId parentId = readField(json, PARENT_ID);
    VfsWorkspaceId workspaceId = VfsWorkspaceId.fromString(readField(json, WORKSPACE_ID));
    String name = readField(json, NAME);
    long modificationTime = readField(json, MODIFICATION_TIME);
    AccessLevel accessLevel = readField(json, ACCESS_LEVEL);
    boolean favorite = readField(json, FAVORITE);
    // Folders stop here, so kernel type, instance type, the background flag and canBeShared are
    // not read for them, even if present.
    if (!readField(json, FILE)) {
      return new VfsFolderViewModel(new VfsFolder(id, parentId, workspaceId, name, modificationTime), accessLevel, favorite);
    }
    // The stored string is turned back into an InstanceTypeId by the same persister that wrote it.
    InstanceTypeId instanceTypeId = InstanceTypeIdPersister.INSTANCE.deserialize(readField(json, INSTANCE_TYPE_ID));
    VfsFile file = new VfsFile(id, parentId, workspaceId, name, modificationTime,
        readField(json, KERNEL_TYPE), instanceTypeId, readField(json, RUN_IN_BACKGROUND));
    return new VfsFileViewModel(file, accessLevel, favorite, readField(json, CAN_BE_SHARED));
  }
}
