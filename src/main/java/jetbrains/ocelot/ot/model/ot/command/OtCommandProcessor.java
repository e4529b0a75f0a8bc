package jetbrains.ocelot.ot.model.ot.command;

import jetbrains.ocelot.base.registration.Registration;

/**
 * Runs edits of a model as commands and tells its listeners about them.
 */
public interface OtCommandProcessor<ModelT> {
  /**
   * Listeners get all edits of the command as one operation once it ends.
   */
  void execute(Runnable command);

  Registration addListener(OtCommandAdapter<ModelT> listener);
}
