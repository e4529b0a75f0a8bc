/*
 * Generic base for load responses holding one non-null view model, typed by subclasses so
 * getVfsEntity returns the concrete file or folder model; a null entity fails construction.
 */
package jetbrains.datalore.platform.services.vfs.shared.service;

import java.io.Serializable;
import java.util.Objects;

import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;

public abstract class LoadVfsEntityResponse<VfsEntityType extends VfsEntityViewModel> implements Serializable {
    private final VfsEntityType myFsEntity;

    protected LoadVfsEntityResponse(VfsEntityType fsEntity) {
        myFsEntity = Objects.requireNonNull(fsEntity);
    }

    public VfsEntityType getVfsEntity() {
        return myFsEntity;
    }
}
