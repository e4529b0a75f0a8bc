/*
 * View model restricted to folders, with a typed accessor for the wrapped folder.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

public class VfsFolderViewModel extends VfsEntityViewModel {
  public VfsFolderViewModel(VfsFolder vfsEntity, AccessLevel accessLevel, boolean isFavorite) {
    super(vfsEntity, accessLevel, isFavorite);
  }

  public VfsFolder getVfsFolder() {
    return (VfsFolder)getVfsEntity();
  }
}
