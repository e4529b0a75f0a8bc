package jetbrains.datalore.platform.services.instanceType;

import java.io.Serializable;

/**
 * The id of a kind of machine a computation runs on; ids are equal when their strings are.
 */
public final class InstanceTypeId implements Serializable {
  private final String myId;

  public InstanceTypeId(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  @Override
  public boolean equals(Object o) {
    // The id must not be null, because equals and hashCode call methods on it.
    return o instanceof InstanceTypeId && myId.equals(((InstanceTypeId) o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myId;
  }
}
