package jetbrains.ocelot.ot.model.ot.command;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Listener of a command processor; both callbacks do nothing unless overridden.
 */
public abstract class OtCommandAdapter<ModelT> {
  /**
   * A command of local edits has ended; {@code op} is all its edits, already applied.
   */
  public void onOperationPerformed(Operation<ModelT> op) {
  }

  /**
   * An operation from elsewhere, not a local edit, has been applied.
   */
  public void onExternalOperationPerformed(Operation<ModelT> op) {
  }
}
