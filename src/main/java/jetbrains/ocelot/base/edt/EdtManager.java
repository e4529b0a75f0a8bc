package jetbrains.ocelot.base.edt;

/**
 * Owns an event thread and stops it.
 */
public interface EdtManager {
  EventDispatchThread getEdt();

  /**
   * Lets the tasks already scheduled to run now finish, then stops; delayed ones are dropped.
   */
  void finish();

  /**
   * Stops at once, dropping the pending tasks.
   */
  void kill();

  /**
   * In ExecutorEdtManager this is true as soon as finish or kill begins, even while tasks still
   * run.
   */
  boolean isStopped();
}
