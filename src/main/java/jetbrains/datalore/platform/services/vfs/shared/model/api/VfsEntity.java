/*
 * Serializable base for virtual file system entries, holding id, parent id, workspace id, name and
 * modification time, none of which change after construction. The id, workspace id and name must
 * be non-null. The parent id is not checked and may be null.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.io.Serializable;
import java.util.Objects;

public abstract class VfsEntity implements Serializable {
  private final VfsEntityId myId;
  private final VfsEntityId myParentId;
  private final VfsWorkspaceId myWorkspaceId;
  private final String myName;
  private final long myModificationTime;

  protected VfsEntity(VfsEntityId id, VfsEntityId parentId, VfsWorkspaceId workspaceId, String name, long modificationTime) {
    myId = Objects.requireNonNull(id);
    // Left unchecked, unlike the other references.
    myParentId = parentId;
    myWorkspaceId = Objects.requireNonNull(workspaceId);
    myName = Objects.requireNonNull(name);
    myModificationTime = modificationTime;
  }

  public VfsEntityId getId() {
    return myId;
  }

  public VfsEntityId getParentId() {
    return myParentId;
  }

  public VfsWorkspaceId getWorkspaceId() {
    return myWorkspaceId;
  }

  public String getName() {
    return myName;
  }

  public long getModificationTime() {
    return myModificationTime;
  }

  @Override
  public String toString() {
    // Joined by hand: the browser's class library has no StringJoiner.
    return this.getClass().getSimpleName() + "[myId=" + myId + ", myParentId=" + myParentId + ", myName='" + myName + "']";
  }

}
