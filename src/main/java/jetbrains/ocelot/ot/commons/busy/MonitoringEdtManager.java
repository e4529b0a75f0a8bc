package jetbrains.ocelot.ot.commons.busy;

import jetbrains.ocelot.base.edt.EdtException;
import jetbrains.ocelot.base.edt.EdtManager;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.ThreadSafeListeners;

/**
 * Counts the tasks scheduled to run now that have not started yet. The thread is busy while that
 * count is at least the critical size; a {@link BusyEvent} is fired on each change between busy and
 * idle. Delayed and repeating tasks are not counted.
 */
public class MonitoringEdtManager implements EdtManager, HasLoadState {
  private final int myCriticalQueueSize;
  private final EdtManager myEdtManager;
  private final EventDispatchThread myEdt;
  private final ThreadSafeListeners<EventHandler<? super BusyEvent>> myHandlers = new ThreadSafeListeners<>();
  /**
   * Volatile so getLoadState can read it without the lock; it is written only under the lock.
   */
  private volatile int myQueueSize;
  /**
   * Read and written only under the lock; starts false, so the first event fired is the change to
   * busy.
   */
  private boolean myBusy;

  public MonitoringEdtManager(int criticalQueueSize, EdtManager edtManager) {
    myCriticalQueueSize = criticalQueueSize;
    myEdtManager = edtManager;
    final EventDispatchThread edt = edtManager.getEdt();
    myEdt = new EventDispatchThread() {
      @Override
      public long getCurrentTimeMillis() {
        return edt.getCurrentTimeMillis();
      }

      @Override
      public void schedule(Runnable r) throws EdtException {
        // Counted before handing over, so a task that starts at once cannot decrement first and
        // push the count below the real one.
        updateQueueSize(1);
        try {
          edt.schedule(() -> {
            // Decremented as the task starts, so the count covers waiting tasks only, not the one
            // running.
            updateQueueSize(-1);
            r.run();
          });
        } catch (RuntimeException e) {
          // If scheduling throws, the task never starts, so its count is taken back before
          // rethrowing.
          updateQueueSize(-1);
          throw e;
        }
      }

      @Override
      public Registration schedule(int delayMillis, Runnable r) throws EdtException {
        return edt.schedule(delayMillis, r);
      }

      @Override
      public Registration scheduleRepeating(int periodMillis, Runnable r) throws EdtException {
        return edt.scheduleRepeating(periodMillis, r);
      }

      @Override
      public String toString() {
        return edt.toString();
      }
    };
  }

  // Events are fired under the lock, so handlers see the changes in order; getLoadState takes no
  // lock, so a handler reading other sources cannot deadlock with them.
  private synchronized void updateQueueSize(int delta) {
    myQueueSize += delta;
    // Example with critical size 3: the third waiting task fires busy, and the count falling back
    // to 2 fires idle.
    boolean busy = myQueueSize >= myCriticalQueueSize;
    if (busy != myBusy) {
      myBusy = busy;
      myHandlers.fire(handler -> handler.onEvent(new BusyEvent(busy)));
    }
  }

  @Override
  public EdtLoadState getLoadState() {
    // Read without the lock, so the snapshot may miss an update in progress.
    return new EdtLoadState(myQueueSize, myCriticalQueueSize);
  }

  @Override
  public Registration addHandler(EventHandler<? super BusyEvent> handler) {
    return myHandlers.add(handler);
  }

  @Override
  public EventDispatchThread getEdt() {
    return myEdt;
  }

  @Override
  public void finish() {
    // Stopping goes to the wrapped manager; the count is not reset.
    myEdtManager.finish();
  }

  @Override
  public void kill() {
    myEdtManager.kill();
  }

  @Override
  public boolean isStopped() {
    return myEdtManager.isStopped();
  }

  @Override
  public String toString() {
    return "monitoring " + myEdtManager;
  }
}
