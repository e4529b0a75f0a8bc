/*
 * Converts an instance type id to its string and back: "small" becomes an id whose getId() is
 * "small", and that id serializes to "small" again.
 */
package jetbrains.datalore.platform.services.instanceType.persistence;

import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.ocelot.base.persister.Persister;

/**
 * Writes the id string; null is written and read back as null.
 */
public final class InstanceTypeIdPersister implements Persister<InstanceTypeId> {
  /**
   * Shared instance; the constructor is private.
   */
  public static final Persister<InstanceTypeId> INSTANCE = new InstanceTypeIdPersister();

  private InstanceTypeIdPersister() {
  }

  @Override
  public InstanceTypeId deserialize(String value) {
    return value == null ? null : new InstanceTypeId(value);
  }

  @Override
  public String serialize(InstanceTypeId value) {
    return value == null ? null : value.getId();
  }
}
