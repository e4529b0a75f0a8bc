/*
 * Id of a computation, built from a string by its base id type.
 */
package jetbrains.datalore.platform.services.computation;

import jetbrains.ocelot.base.id.BaseId;

public class ComputationId extends BaseId {
  public ComputationId(String id) {
    super(id);
  }
}
