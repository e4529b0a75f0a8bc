/*
 * Holds a two-part id and converts it to and from the single "owner/internal" string, which is
 * also its routing key. The constructor's '/' check is what lets fromString split that string back
 * into the same two parts. Equality and the hash both use both parts.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.io.Serializable;
import java.util.Objects;

import jetbrains.ocelot.ot.rpc.routing.RoutingKey;

/**
 * A file or folder id: the owner id and an internal id, both without '/', written "owner/internal".
 * Requests about an entity are routed by that string.
 */
public class VfsEntityId implements Serializable, RoutingKey {
  private final String myOwnerId;
  private final String myInternalId;

  /**
   * Input without '/' throws ArrayIndexOutOfBoundsException.
   */
  public static VfsEntityId fromString(String id) {
    // For "u1/f9" the split gives ["u1", "f9"], and only the first two pieces are read.
    String[] idParts = id.split("/");
    return new VfsEntityId(idParts[0], idParts[1]);
  }

  public VfsEntityId(String ownerId, String internalId) {
    // A null part throws NullPointerException here, before any field is set.
    if (ownerId.contains("/") || internalId.contains("/")) {
      throw new IllegalArgumentException("VfsEntityId's parts should not contain '/' symbol.");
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

  public String toStringId() {
    return myOwnerId + "/" + myInternalId;
  }

  @Override
  public String getRoutingKey() {
    return toStringId();
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    if (another == null || getClass() != another.getClass()) return false;
    VfsEntityId that = (VfsEntityId) another;
    // Both parts must match, so "u1/f9" and "u2/f9" are different ids.
    return myInternalId.equals(that.myInternalId) && myOwnerId.equals(that.myOwnerId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myInternalId, myOwnerId);
  }

  @Override
  public String toString() {
    return "[" + toStringId() + "]";
  }
}
