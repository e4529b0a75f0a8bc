/*
 * Id type for tasks, built on BaseId, with a no-argument constructor and one that takes a string
 * id.
 */
package jetbrains.datalore.platform.services.computation;

import jetbrains.ocelot.base.id.BaseId;

public class TaskId extends BaseId {
  public TaskId() {
  }

  public TaskId(String id) {
    super(id);
  }
}
