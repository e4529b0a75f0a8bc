/*
 * Unloads the root entities chosen by an UnloadStrategy from a ModelAware container, either on
 * demand or on a timer run through the container's EDT. The package-private setters must supply
 * the container and the strategy, once each, before start(). gc() is accepted only after start()
 * and before dispose(). When running in the background, start() schedules one run after the delay
 * and, once it ends, a repeating run with the period; dispose() removes whichever of those
 * registrations is current. Each gc() call only queues the work on the EDT, where the strategy
 * picks the roots and the container unloads them.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * Unloads root entities when {@link UnloadStrategy} decides that it isn't needed
 * <p/>
 * It can be used manually (gc() method), or it can schedule it's execution in EDT thread (start()).
 */
public final class GarbageCollector implements Disposable {
  public static GarbageCollector newManualGC() {
    // Zero delay and period are accepted here because the constructor checks them only when
    // running in the background.
    return new GarbageCollector(0, 0, false);
  }

  public static GarbageCollector newSchedulingGC() {
    return new GarbageCollector(DEFAULT_PERIOD, DEFAULT_PERIOD, true);
  }

  public static GarbageCollector newSchedulingGC(int periodMillis) {
    return new GarbageCollector(periodMillis, periodMillis, true);
  }

  public static GarbageCollector newSchedulingGC(int delayMillis, int periodMillis) {
    return new GarbageCollector(delayMillis, periodMillis, true);
  }

  /**
   * The no-argument scheduling factory uses this for both the delay and the period, so the first
   * run comes 100 seconds after start().
   */
  public static final int DEFAULT_PERIOD = 100 * 1000; // millis

  private static final Logger LOG = Logger.getLogger(GarbageCollector.class.getName());

  private boolean myStarted = false;
  private boolean myDisposed = false;
  private final boolean myRunInBackground;
  // gc launching parameters
  private final int myDelay;
  private final int myPeriod;
  // it doesn't belong to constructor params
  private ModelAware myContainer;
  private UnloadStrategy myStrategy;
  /**
   * Starts as Registration.EMPTY so dispose() can call remove() even when nothing was scheduled.
   */
  private Registration myScheduleReg = Registration.EMPTY;

  private GarbageCollector(int delayMillis, int periodMillis, boolean runInBackground) {
    if (runInBackground && delayMillis < 0)
      throw new IllegalArgumentException("Delay must be non-negative, got " + delayMillis);
    if (runInBackground && periodMillis <= 0)
      throw new IllegalArgumentException("Period must be positive, got " + periodMillis);
    myDelay = delayMillis;
    myPeriod = periodMillis;
    myRunInBackground = runInBackground;
  }

  public synchronized void start() {
    assertActive(false);
    if (myContainer == null)
      throw new IllegalStateException("No model container was set");
    if (myStrategy == null)
      throw new IllegalStateException("No unload strategy was set");
    myStarted = true;
    if (myRunInBackground) {
      // The first run is a one-shot schedule, and the repeating schedule is set up only after it.
      // For example, newSchedulingGC(5000, 60000) runs first at 5 s and then repeats with a 60 s
      // period.
      myScheduleReg = myContainer.getEdt().schedule(myDelay, () -> {
        try {
          gc();
        } finally {
          // Holding the collector's lock makes the disposed check and the registration swap atomic
          // against the synchronized dispose(). A dispose() either comes first, so nothing is
          // scheduled, or comes after and removes the new registration.
          synchronized (GarbageCollector.this) {
            if (!myDisposed) {
              // repeat when dispose is not called
              myScheduleReg = myContainer.getEdt().scheduleRepeating(myPeriod, () -> gc());
            }
          }
        }
      });
    }

    LOG.info("start " + this);
  }

  /**
   * Asynchronously executes garbage collection inside EDT thread
   */
  public synchronized void gc() {
    // Throws IllegalStateException before start() or after dispose().
    assertActive(true);
    myContainer.getEdt().schedule(() -> {
      Collection<EntityId> rootsToUnload = myStrategy.getRootsToUnload(myContainer.getModel());
      // A strategy that returns null is treated as having nothing to unload.
      if (rootsToUnload == null) {
        rootsToUnload = Collections.emptySet();
      }
      // The same id is printed on both log lines, so the start and finish of one run can be
      // matched.
      BaseId gcId = new BaseId(){};
      logGc(rootsToUnload, "start gc", gcId);
      myContainer.unloadRoots(rootsToUnload);
      logGc(rootsToUnload, "finish gc", gcId);
    });
  }

  private void logGc(Collection<EntityId> roots, String caption, BaseId gcId) {
    // Nothing is logged for an empty set. Up to 10 roots are listed by name; more are only
    // counted, e.g. 25 roots log "for 25 roots".
    if (!roots.isEmpty()) {
      String gcInfo = " id = " + gcId;
      if (roots.size() <= 10)
        gcInfo += " for roots: " + roots;
      else
        gcInfo += " for " + roots.size() + " roots";
      LOG.fine(this + ": " + caption + gcInfo);
    }
  }

  @Override
  public synchronized void dispose() {
    // A server that is killed after it was closed disposes its collector twice; the second time
    // does nothing.
    if (myDisposed) {
      return;
    }
    LOG.info("dispose " + this);

    myDisposed = true;

    myScheduleReg.remove();
  }

  @Override
  public String toString() {
    return "GC@" + Integer.toHexString(hashCode()) +
        '[' + myContainer +
        ", runInBackground=" + myRunInBackground +
        (myRunInBackground ? ", delay=" + myDelay + "ms, period=" + myPeriod + "ms" : "") +
        ']';
  }

  /* package */ synchronized void setContainer(ModelAware container) {
    // Both a null argument and a second call throw, so the container cannot be replaced once it is
    // set.
    if (container == null)
      throw new IllegalArgumentException();
    if (myContainer != null)
      throw new IllegalStateException();
    myContainer = container;
  }

  /* package */ synchronized void setUnloadStrategy(UnloadStrategy strategy) {
    if (strategy == null)
      throw new IllegalArgumentException();
    if (myStrategy != null)
      throw new IllegalStateException();
    myStrategy = strategy;
  }

  private void assertActive(boolean started) {
    // started=false is the precondition of start() and started=true that of gc(); a disposed
    // collector passes neither check.
    if (myStarted != started)
      throw new IllegalStateException("Expected state started " + started);
    if (myDisposed)
      throw new IllegalStateException("Garbage collector is disposed");
  }
}
