/*
 * Lists three states an entity can be in: normal, trash and deleted.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

public enum VfsEntityStatus {
  NORMAL,
  TRASH,
  DELETED,
}
