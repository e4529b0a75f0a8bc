/*
 * Converts a folder load response to a JSON object with three keys: vfsFolder from the folder view
 * model persister, and breadcrumb and children as lists whose items each go through the entity
 * view model persister. fromJson reads all three by key and passes them to the response
 * constructor in its folder, breadcrumb, children order. The constructor is private, so the shared
 * INSTANCE is the only one.
 */
package jetbrains.datalore.platform.services.vfs.shared.service.persisters;

import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolderViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityViewModelPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsFolderViewModelPersister;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFolderResponse;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class LoadVfsFolderResponsePersister extends JsonPersisterBase<LoadVfsFolderResponse> {

    private static final FieldSpec<VfsFolderViewModel> VFS_FOLDER =
            new FieldSpec<>("vfsFolder", VfsFolderViewModelPersister.INSTANCE);

    /**
     * Children and breadcrumb use the same list persister, so their items are written the same way
     * and only the key tells the two lists apart.
     */
    private static final FieldSpec<List<VfsEntityViewModel>> CHILDREN =
            new FieldSpec<>("children", CollectionPersisters.listJsonPersister(VfsEntityViewModelPersister.INSTANCE));

    private static final FieldSpec<List<VfsEntityViewModel>> BREADCRUMB =
            new FieldSpec<>("breadcrumb", CollectionPersisters.listJsonPersister(VfsEntityViewModelPersister.INSTANCE));

    public static final LoadVfsFolderResponsePersister INSTANCE = new LoadVfsFolderResponsePersister();

    private LoadVfsFolderResponsePersister() {
    }

    @Override
    public JsonValue toJson(LoadVfsFolderResponse value) {
        JsonObject json = new JsonObject();
        writeField(value.getVfsEntity(), json, VFS_FOLDER);
        // The JSON keys are written in constructor order, not in the order the fields are declared
        // above. Reading goes by key, so this order does not matter.
        writeField(value.getBreadcrumb(), json, BREADCRUMB);
        writeField(value.getChildren(), json, CHILDREN);
        return json;
    }

    @Override
    public LoadVfsFolderResponse fromJson(JsonValue value) {
        JsonObject json = (JsonObject) value;

        // Argument order matters here: breadcrumb and children have the same type, so swapping
        // these two reads would compile and quietly exchange the lists.
        return new LoadVfsFolderResponse(
                readField(json, VFS_FOLDER),
                readField(json, BREADCRUMB),
                readField(json, CHILDREN));
    }
}
