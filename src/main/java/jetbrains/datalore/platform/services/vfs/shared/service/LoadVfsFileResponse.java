/*
 * Load result for a single file, adding nothing beyond the file view model kept by the base.
 */
package jetbrains.datalore.platform.services.vfs.shared.service;

import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;

public class LoadVfsFileResponse extends LoadVfsEntityResponse<VfsFileViewModel>{

    public LoadVfsFileResponse(VfsFileViewModel file) {
        super(file);
    }
}
