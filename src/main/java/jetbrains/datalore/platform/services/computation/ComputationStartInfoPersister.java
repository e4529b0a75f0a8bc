/*
 * Converts a ComputationStartInfo to a JSON object with a single fileId field, and back again. It
 * uses the base class's writeField and readField with a FieldSpec that encodes the file id through
 * VfsEntityIdPersister.
 */
package jetbrains.datalore.platform.services.computation;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

class ComputationStartInfoPersister extends JsonPersisterBase<ComputationStartInfo> {
  /**
   * The key "fileId" is shared by writing and reading, so renaming it breaks reading of JSON that
   * was written earlier.
   */
  private static final FieldSpec<VfsEntityId> FILE_ID =
      new FieldSpec<>("fileId", VfsEntityIdPersister.INSTANCE);

  @Override
  public JsonValue toJson(ComputationStartInfo value) {
    JsonObject json = new JsonObject();
    writeField(value.getFileId(), json, FILE_ID);
    return json;
  }

  @Override
  public ComputationStartInfo fromJson(JsonValue value) {
    JsonObject json = (JsonObject) value;
    return new ComputationStartInfo(
        readField(json, FILE_ID)
    );
  }
}
