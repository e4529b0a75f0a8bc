/*
 * Checks that AsyncWrappers.handleThreadAware defers every handler and function on the wrapped
 * Async to the submitter it is given. Here the submitter is a list that the test drains by hand
 * with runQueue. The test covers a source completed after handlers were added, and a source
 * already failed when it is wrapped.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AsyncWrappersTest {
  /**
   * myQueue plays a thread's task queue. runQueue takes tasks from the front, including tasks
   * added while it runs, until none are left.
   */
  private final List<Runnable> myQueue = new ArrayList<>();
  private final List<Object> myResults = new ArrayList<>();

  private void runQueue() {
    while (!myQueue.isEmpty()) {
      myQueue.remove(0).run();
    }
  }

  @Test
  public void handlersAndFunctionsRunOnlyThroughTheSubmitter() {
    SimpleAsync<Integer> source = new SimpleAsync<>();
    Async<Integer> wrapped = AsyncWrappers.handleThreadAware(source, myQueue::add);
    wrapped.map(i -> i * 10).onSuccess(myResults::add);
    wrapped.map(i -> {
      throw new IllegalStateException("in map");
    }).onFailure(t -> myResults.add(t.getMessage()));
    wrapped.flatMap(i -> Asyncs.constant(i + 1)).onSuccess(myResults::add);
    source.success(2);
    // Completing the source runs nothing by itself, because all the work waits in myQueue.
    assertTrue(myResults.isEmpty());
    runQueue();
    // Draining the queue yields 20 from 2 × 10, the exception message from the failing map, and 3
    // from 2 + 1, in the order the handlers were added.
    assertEquals(Arrays.asList(20, "in map", 3), myResults);

    // a finished source still hands its result over through the submitter
    myResults.clear();
    // Even a source that failed before it was wrapped passes its failure through the submitter:
    // nothing runs until the queue is drained.
    Async<String> failed = AsyncWrappers.handleThreadAware(Asyncs.failure(new RuntimeException("f")), myQueue::add);
    failed.recover(t -> "recovered " + t.getMessage()).onSuccess(myResults::add);
    failed.onResult(myResults::add, t -> myResults.add("failed"));
    assertTrue(myResults.isEmpty());
    runQueue();
    assertEquals(Arrays.asList("recovered f", "failed"), myResults);
  }
}
