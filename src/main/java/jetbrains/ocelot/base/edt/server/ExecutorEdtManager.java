/*
 * Runs the event thread on a ScheduledThreadPoolExecutor with one daemon worker named after the
 * manager, so tasks run one at a time. Each task is wrapped by guard before it is submitted. Each
 * delayed or repeating task comes back as a Registration that cancels its future. After finish or
 * kill, submissions are rejected and surface as EdtException.
 */
package jetbrains.ocelot.base.edt.server;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jetbrains.ocelot.base.edt.EdtException;
import jetbrains.ocelot.base.edt.EdtManager;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.base.registration.throwableHandlers.ThrowableHandlers;

/**
 * An event thread on one named thread of a scheduled executor. A task that throws is reported to
 * {@link ThrowableHandlers} and does not stop the thread nor its own later repetitions.
 */
public class ExecutorEdtManager implements EdtManager {
  private final String myName;
  private final ScheduledThreadPoolExecutor myExecutor;
  private final EventDispatchThread myEdt = new EventDispatchThread() {
    @Override
    public long getCurrentTimeMillis() {
      return System.currentTimeMillis();
    }

    @Override
    public void schedule(Runnable r) {
      try {
        myExecutor.execute(guard(r));
      } catch (RejectedExecutionException e) {
        throw new EdtException(e);
      }
    }

    @Override
    public Registration schedule(int delayMillis, Runnable r) {
      try {
        return cancelling(myExecutor.schedule(guard(r), delayMillis, TimeUnit.MILLISECONDS));
      } catch (RejectedExecutionException e) {
        throw new EdtException(e);
      }
    }

    @Override
    public Registration scheduleRepeating(int periodMillis, Runnable r) {
      try {
        // At a fixed rate, a run made late by a slow task is followed by catch-up runs back to
        // back.
        return cancelling(myExecutor.scheduleAtFixedRate(guard(r), periodMillis, periodMillis, TimeUnit.MILLISECONDS));
      } catch (RejectedExecutionException e) {
        throw new EdtException(e);
      }
    }

    @Override
    public String toString() {
      return "Edt " + myName;
    }
  };

  public ExecutorEdtManager(String name) {
    myName = name;
    // A daemon thread, so a live event thread does not keep the JVM running.
    myExecutor = new ScheduledThreadPoolExecutor(1, r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
    // Cancelled futures leave the queue at once instead of waiting out their delay.
    myExecutor.setRemoveOnCancelPolicy(true);
  }

  private static Runnable guard(final Runnable r) {
    return () -> {
      try {
        r.run();
      } catch (Throwable t) {
        ThrowableHandlers.getInstance().handle(t);
      }
    };
  }

  private static Registration cancelling(final Future<?> future) {
    return new Registration() {
      @Override
      protected void doRemove() {
        // With false, a task already running is not interrupted; only runs not yet started are
        // stopped.
        future.cancel(false);
      }
    };
  }

  @Override
  public EventDispatchThread getEdt() {
    return myEdt;
  }

  @Override
  public void finish() {
    myExecutor.shutdown();
    // After shutdown the executor still runs queued delayed tasks, so the ones still waiting are
    // cancelled here. A task that is due now has a delay of zero or less and is kept.
    for (Runnable task : myExecutor.getQueue().toArray(new Runnable[0])) {
      ScheduledFuture<?> future = (ScheduledFuture<?>) task;
      if (future.getDelay(TimeUnit.MILLISECONDS) > 0) {
        future.cancel(false);
      }
    }
  }

  @Override
  public void kill() {
    myExecutor.shutdownNow();
  }

  @Override
  public boolean isStopped() {
    return myExecutor.isShutdown();
  }

  @Override
  public String toString() {
    return "ExecutorEdtManager " + myName;
  }
}
