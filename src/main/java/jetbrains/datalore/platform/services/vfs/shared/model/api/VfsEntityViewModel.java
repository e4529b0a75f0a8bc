/*
 * Pairs an entity with the access level and favorite flag supplied for a view. The entity and
 * access level must be non-null. Id, parent, workspace, name and time getters read through to the
 * wrapped entity.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.util.Objects;

public abstract class VfsEntityViewModel {
  private final VfsEntity myVfsEntity;
  private final AccessLevel myAccessLevel;
  private final boolean myIsFavorite;

  protected VfsEntityViewModel(VfsEntity vfsEntity, AccessLevel accessLevel, boolean isFavorite) {
    myVfsEntity = Objects.requireNonNull(vfsEntity);
    myAccessLevel = Objects.requireNonNull(accessLevel);
    myIsFavorite = isFavorite;
  }

  /**
   * By default an entry cannot be shared. VfsFileViewModel overrides this with its own flag.
   */
  public boolean canBeShared() {
    return false;
  }

  public VfsEntityId getId() {
    return myVfsEntity.getId();
  }

  public VfsEntityId getParentId() {
    return myVfsEntity.getParentId();
  }

  public VfsWorkspaceId getWorkspaceId() {
    return myVfsEntity.getWorkspaceId();
  }

  public String getName() {
    return myVfsEntity.getName();
  }

  public long getModificationTime() {
    return myVfsEntity.getModificationTime();
  }

  public AccessLevel getAccessLevel() {
    return myAccessLevel;
  }

  public boolean isFavorite() {
    return myIsFavorite;
  }

  public VfsEntity getVfsEntity() {
    return myVfsEntity;
  }
}
