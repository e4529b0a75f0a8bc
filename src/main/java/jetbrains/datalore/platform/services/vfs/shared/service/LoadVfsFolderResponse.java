/*
 * Load result for a folder: the folder's view model plus its breadcrumb and children lists, all
 * required to be non-null, though empty lists pass.
 */
package jetbrains.datalore.platform.services.vfs.shared.service;

import java.util.List;
import java.util.Objects;

import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolderViewModel;

public class LoadVfsFolderResponse extends LoadVfsEntityResponse<VfsFolderViewModel> {
    private final List<VfsEntityViewModel> myBreadcrumb;
    private final List<VfsEntityViewModel> myChildren;

    public LoadVfsFolderResponse(VfsFolderViewModel folder, List<VfsEntityViewModel> breadcrumb, List<VfsEntityViewModel> children) {
        super(folder);
        // The lists are kept by reference, not copied, so later changes by the caller to either
        // list show through the getters.
        myBreadcrumb = Objects.requireNonNull(breadcrumb);
        myChildren = Objects.requireNonNull(children);
    }

    public List<VfsEntityViewModel> getBreadcrumb() {
        return myBreadcrumb;
    }

    public List<VfsEntityViewModel> getChildren() {
        return myChildren;
    }
}
