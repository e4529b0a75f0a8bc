/*
 * Converts a file load response to a JSON object with one key, vfsFile, whose value comes from the
 * file view model persister; fromJson reads that key back and rebuilds the response. The
 * constructor is private, so the shared INSTANCE is the only one.
 */
package jetbrains.datalore.platform.services.vfs.shared.service.persisters;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsFileViewModelPersister;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFileResponse;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class LoadVfsFileResponsePersister extends JsonPersisterBase<LoadVfsFileResponse> {

    private static final FieldSpec<VfsFileViewModel> VFS_FILE =
            new FieldSpec<>("vfsFile", VfsFileViewModelPersister.INSTANCE);

    public static final LoadVfsFileResponsePersister INSTANCE = new LoadVfsFileResponsePersister();

    private LoadVfsFileResponsePersister() {
    }

    @Override
    public JsonValue toJson(LoadVfsFileResponse value) {
        JsonObject json = new JsonObject();
        writeField(value.getVfsEntity(), json, VFS_FILE);
        return json;
    }

    @Override
    public LoadVfsFileResponse fromJson(JsonValue value) {
        // A non-object value fails this cast, and the file model read back goes to the response
        // constructor, which rejects null.
        JsonObject json = (JsonObject) value;
        return new LoadVfsFileResponse(readField(json, VFS_FILE));
    }
}
