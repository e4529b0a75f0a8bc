/*
 * Checks failure and success paths through map and flatMap chains. A failure passes unchanged
 * through the chain, and so does an exception thrown inside map or a failed inner async. Handlers
 * attached after completion still get called. A successful chain computes (3 + 1) * 2 = 8.
 */
package jetbrains.ocelot.base.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AsyncsTest {
  @Test
  public void aFailurePassesThroughMapAndFlatMap() {
    List<Object> results = new ArrayList<>();
    SimpleAsync<Integer> source = new SimpleAsync<>();
    Async<Integer> chain = source.map(i -> i + 1).flatMap(i -> Asyncs.constant(i * 2));
    chain.onResult(results::add, t -> results.add("failed " + t.getMessage()));
    source.failure(new RuntimeException("boom"));
    // a handler added after the result still gets it
    chain.onFailure(t -> results.add("late " + t.getMessage()));

    Asyncs.constant(1).map(i -> {
      throw new IllegalStateException("in map");
    }).onFailure(t -> results.add(t.getMessage()));
    Asyncs.constant(1).flatMap(i -> Asyncs.failure(new IllegalStateException("inner"))).onFailure(t -> results.add(t.getMessage()));
    Asyncs.constant(3).map(i -> i + 1).flatMap(i -> Asyncs.constant(i * 2)).onSuccess(results::add);
    // Every async here completes before this line, so the results are listed in the order the
    // handlers were attached.
    assertEquals(Arrays.asList("failed boom", "late boom", "in map", "inner", 8), results);
  }
}
