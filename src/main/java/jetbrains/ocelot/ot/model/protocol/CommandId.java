package jetbrains.ocelot.ot.model.protocol;

import jetbrains.ocelot.base.id.BaseId;

/**
 * Identifies one command; the no-arg constructor makes a fresh id.
 */
public class CommandId extends BaseId {
  /**
   * The value comes from BaseId's no-arg constructor; Client takes a new one for each load, unload
   * and reconnect.
   */
  public CommandId() {
  }

  public CommandId(String id) {
    super(id);
  }
}
