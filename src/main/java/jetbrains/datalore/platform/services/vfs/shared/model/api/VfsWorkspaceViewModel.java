/*
 * Workspace data as shown to a viewer, adding the owner's public info and the viewer's access
 * level. The constructor checks that the owner info, home folder and trash folder all belong to
 * the workspace owner. Name and access level can be changed later through setters, while the other
 * fields are fixed.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.util.Objects;

import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.ocelot.base.values.Color;

public class VfsWorkspaceViewModel {
  private final VfsWorkspaceId myVfsWorkspaceId;
  private final VfsEntityId myHomeFolderId;
  private final VfsEntityId myTrashFolderId;

  /**
   * Not final because setName can replace it.
   */
  private String myName;
  private final boolean myIsDefault;
  private final UserPublicInfo myOwner;
  private final Color myColor;

  /**
   * Not final because setAccessLevel can replace it.
   */
  private AccessLevel myAccessLevel;

  public VfsWorkspaceViewModel(
      VfsWorkspaceId vfsWorkspaceId, VfsEntityId homeFolderId, VfsEntityId trashFolderId,
      String name, boolean isDefault, Color color, UserPublicInfo owner, AccessLevel accessLevel
  ) {
    // The owner's id must equal the workspace id's owner part. A null owner fails here with
    // NullPointerException, before the requireNonNull below.
    if (!vfsWorkspaceId.getOwnerId().equals(owner.getId())) {
      throw new IllegalArgumentException("Owner field should corresponde workspace's owner");
    }

    if (!vfsWorkspaceId.getOwnerId().equals(homeFolderId.getOwnerId())) {
      throw new IllegalArgumentException("Home folder should have the same owner as workspace");
    }

    if (!vfsWorkspaceId.getOwnerId().equals(trashFolderId.getOwnerId())) {
      throw new IllegalArgumentException("Trash folder should have the same owner as workspace");
    }

    myVfsWorkspaceId = Objects.requireNonNull(vfsWorkspaceId);
    myHomeFolderId = Objects.requireNonNull(homeFolderId);
    myTrashFolderId = Objects.requireNonNull(trashFolderId);

    myName = Objects.requireNonNull(name);
    myIsDefault = isDefault;

    // A color is required here, while VfsWorkspace accepts null. Building from a workspace with a
    // null color therefore throws NullPointerException.
    myColor = Objects.requireNonNull(color);

    myOwner = Objects.requireNonNull(owner);

    myAccessLevel = Objects.requireNonNull(accessLevel);
  }

  /**
   * Copies every workspace field and runs the same ownership and non-null checks as the main
   * constructor.
   */
  public VfsWorkspaceViewModel(VfsWorkspace vfsWorkspace, UserPublicInfo owner, AccessLevel accessLevel) {
    this(vfsWorkspace.getVfsWorkspaceId(), vfsWorkspace.getHomeFolderId(), vfsWorkspace.getTrashFolderId(),
        vfsWorkspace.getName(), vfsWorkspace.isDefault(), vfsWorkspace.getWorkspaceColor(), owner, accessLevel);
  }

  public Color getColor() {
    return myColor;
  }

  public VfsWorkspaceId getVfsWorkspaceId() {
    return myVfsWorkspaceId;
  }

  public VfsEntityId getHomeFolderId() {
    return myHomeFolderId;
  }

  public VfsEntityId getTrashFolderId() {
    return myTrashFolderId;
  }

  public String getName() {
    return myName;
  }

  public boolean isDefault() {
    return myIsDefault;
  }

  public UserPublicInfo getOwner() {
    return myOwner;
  }

  public AccessLevel getAccessLevel() {
    return myAccessLevel;
  }

  /**
   * Not null-checked, unlike the constructor.
   */
  public void setName(String name) {
    myName = name;
  }

  /**
   * Not null-checked, unlike the constructor.
   */
  public void setAccessLevel(AccessLevel accessLevel) {
    myAccessLevel = accessLevel;
  }
}
