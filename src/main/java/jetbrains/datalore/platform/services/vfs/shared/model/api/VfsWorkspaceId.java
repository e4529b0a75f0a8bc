/*
 * Workspace identifier made of an owner id and an internal id, written as "owner/internal".
 * Equality and hashing use both parts, and fromString parses the same format that toStringId
 * produces.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.io.Serializable;
import java.util.Objects;

public class VfsWorkspaceId implements Serializable {
  private final String myOwnerId;
  private final String myInternalId;

  /**
   * Splits on "/" and uses the first two parts. "u1/w1" gives owner u1 and internal w1, and in
   * "a/b/c" the third part is ignored. Text without a slash, or with nothing after it, yields
   * fewer than two parts and fails with ArrayIndexOutOfBoundsException.
   */
  public static VfsWorkspaceId fromString(String id) {
    String[] idParts = id.split("/");
    return new VfsWorkspaceId(idParts[0], idParts[1]);
  }

  public VfsWorkspaceId(String ownerId, String internalId) {
    // Forbidding "/" in either part keeps toStringId readable by fromString. A null part fails
    // here with NullPointerException.
    if (ownerId.contains("/") || internalId.contains("/")) {
      throw new IllegalArgumentException("VfsWorkspaceId's parts should not contain '/' symbol.");
    }

    myOwnerId = ownerId;
    myInternalId = internalId;
  }

  public String getOwnerId() {
    return myOwnerId;
  }

  public String getInternalId() {
    return myInternalId;
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    if (another == null || getClass() != another.getClass()) return false;

    VfsWorkspaceId that = (VfsWorkspaceId) another;

    return myInternalId.equals(that.myInternalId) &&
        myOwnerId.equals(that.myOwnerId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myInternalId, myOwnerId);
  }

  @Override
  public String toString() {
    return "[" + toStringId() + "]";
  }

  /**
   * Unlike toString, this has no brackets, so it is the form fromString accepts.
   */
  public String toStringId() {
    return myOwnerId + "/" + myInternalId;
  }
}
