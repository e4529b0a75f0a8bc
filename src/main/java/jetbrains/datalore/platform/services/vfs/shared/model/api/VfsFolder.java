/*
 * Folder entry that adds no fields to the common entity data.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

public class VfsFolder extends VfsEntity {

  public VfsFolder(VfsEntityId id, VfsEntityId parentId, VfsWorkspaceId workspaceId, String name, long modificationTime) {
    super(id, parentId, workspaceId, name, modificationTime);
  }
}
