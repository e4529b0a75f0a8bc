/*
 * Checks that EdtManagerBusyWrapper reports busy once enough tasks wait in its EDT queue, reports
 * not busy again after they drain, and has no load state when monitoring is off. A
 * SimpleBusyObserver subscribed to the wrapper must see the same busy events. One blocking task
 * holds the thread, so the tasks scheduled after it stay queued and can be counted.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.ot.commons.busy.SimpleBusyObserver;
import jetbrains.ocelot.ot.commons.configuration.Configuration;

public class EdtManagerBusyWrapperTest {
  @Test
  public void busyWhileQueueIsFull() throws Exception {
    Configuration config = new Configuration().put(HasEdtParameters.EDT_MANAGER_FACTORY, ExecutorEdtManager::new);
    EdtManagerBusyWrapper plain = new EdtManagerBusyWrapper("plain", config);
    // Without BUSY_MONITORING_ENABLED in the configuration, getLoadState returns null.
    assertNull(plain.getLoadState());
    plain.kill();

    EdtManagerBusyWrapper wrapper = new EdtManagerBusyWrapper("busy-test",
        config.put(HasEdtParameters.BUSY_MONITORING_ENABLED, true).put(HasEdtParameters.EDT_QUEUE_BUSY_SIZE, 3));
    SimpleBusyObserver observer = new SimpleBusyObserver("server");
    observer.subscribe(wrapper);
    // Copy-on-write lists let the handlers add events from another thread while the test thread
    // reads the lists.
    List<Boolean> events = new CopyOnWriteArrayList<>();
    List<Boolean> observed = new CopyOnWriteArrayList<>();
    wrapper.addHandler(e -> events.add(e.isBusy()));
    observer.addHandler(e -> observed.add(e.isBusy()));

    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(1);
    EventDispatchThread edt = wrapper.getEdt();
    // This first task signals that it has started and then blocks on release, so it occupies the
    // thread and is not counted as waiting.
    edt.schedule(() -> {
      started.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    // a task counts while it waits in the queue, not while it runs
    assertTrue(started.await(5, TimeUnit.SECONDS));
    edt.schedule(() -> { });
    // With one task waiting, the wrapper is not busy.
    assertFalse(wrapper.getLoadState().isBusy());
    edt.schedule(() -> { });
    edt.schedule(() -> { });
    edt.schedule(done::countDown);
    // With four tasks waiting, more than the busy size of 3, both the wrapper and the observer
    // report busy.
    assertTrue(wrapper.getLoadState().isBusy());
    assertTrue(observer.getLoadState().isBusy());

    release.countDown();
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertFalse(wrapper.getLoadState().isBusy());
    // Exactly two events arrive, busy and then not busy, and the observer hears the same pair.
    assertEquals("[true, false]", events.toString());
    assertEquals(events, observed);
    wrapper.finish();
  }
}
