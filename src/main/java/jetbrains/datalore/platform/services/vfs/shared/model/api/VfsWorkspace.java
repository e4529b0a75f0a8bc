/*
 * Serializable description of a workspace: its id, home and trash folder ids, name, color and
 * default flag. The constructor requires that the home and trash folder ids have the same owner as
 * the workspace id.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.io.Serializable;
import java.util.Objects;

import jetbrains.ocelot.base.values.Color;

public class VfsWorkspace implements Serializable {
  private final VfsWorkspaceId myVfsWorkspaceId;
  private final VfsEntityId myHomeFolderId;
  private final VfsEntityId myTrashFolderId;
  private final String myName;

  private final Color myWorkspaceColor;
  private final boolean myIsDefault;

  public VfsWorkspace(
      VfsWorkspaceId vfsWorkspaceId, VfsEntityId homeFolderId, VfsEntityId trashFolderId,
      String name, Color workspaceColor, boolean isDefault) {
    // The color is stored without a null check, unlike the id, folder ids and name.
    myWorkspaceColor = workspaceColor;

    // The owner checks run before requireNonNull, so a null workspace, home or trash id fails with
    // a NullPointerException here. For example, workspace u1/w1 with a home folder owned by u2
    // throws IllegalArgumentException.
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
  }

  public Color getWorkspaceColor() {
    return myWorkspaceColor;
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
}
