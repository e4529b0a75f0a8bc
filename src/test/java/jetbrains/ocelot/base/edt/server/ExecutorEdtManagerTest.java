/*
 * Checks that the manager's dispatch thread runs immediate tasks in submission order on a thread
 * named after the manager, runs delayed tasks after them, skips removed tasks, keeps repeating
 * after a repetition throws, and refuses new tasks once finished.
 */
package jetbrains.ocelot.base.edt.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jetbrains.ocelot.base.edt.EdtException;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.registration.Registration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExecutorEdtManagerTest {
  @Test
  public void runsTasksInOrderOnOneNamedThread() throws Exception {
    ExecutorEdtManager manager = new ExecutorEdtManager("test-edt");
    EventDispatchThread edt = manager.getEdt();
    List<String> log = new CopyOnWriteArrayList<>();
    CountDownLatch done = new CountDownLatch(1);
    // Scheduled first but due after 40 ms, so it must land in the log after all five immediate
    // tasks.
    edt.schedule(40, () -> {
      log.add("delayed");
      done.countDown();
    });
    // Removed once the five immediate tasks are queued, so the final log must hold no "cancelled"
    // entry.
    Registration cancelled = edt.schedule(20, () -> log.add("cancelled"));
    CountDownLatch repeated = new CountDownLatch(3);
    Registration repeating = edt.scheduleRepeating(5, () -> {
      if (repeated.getCount() > 0) {
        repeated.countDown();
        // Throws on the second run, when the count has dropped to 2; the latch reaching 0 shows
        // that the third run still happened.
        if (repeated.getCount() == 2) {
          throw new IllegalStateException("a failing repetition does not stop the next ones");
        }
      }
    });
    for (int i = 0; i < 5; i++) {
      // Copied because the lambda needs an effectively final value of i.
      int n = i;
      edt.schedule(() -> log.add(Thread.currentThread().getName() + " " + n));
    }
    cancelled.remove();
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertTrue(repeated.await(5, TimeUnit.SECONDS));
    repeating.remove();
    assertEquals(List.of("test-edt 0", "test-edt 1", "test-edt 2", "test-edt 3", "test-edt 4", "delayed"), log);

    manager.finish();
    assertTrue(manager.isStopped());
    // Once the manager is finished, scheduling must throw EdtException.
    try {
      edt.schedule(() -> log.add("late"));
      fail();
    } catch (EdtException expected) {
    }
  }
}
