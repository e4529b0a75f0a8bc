/*
 * Drives a loader that keys each load by its source's first letter and checks that only the newest
 * load of a key reaches the callbacks. Unfinished loads wait in myPending, so the test completes
 * them by hand in any order. Finished and cancelled keys must leave no registrations behind.
 */
package jetbrains.ocelot.ot.commons.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConsecutiveLoaderTest {
  private final Map<String, SimpleAsync<String>> myPending = new HashMap<>();
  private final List<String> myResults = new ArrayList<>();
  // the key is the first letter; a source ending in "!" loads at once
  private final ConsecutiveLoader<String, Character, String> myLoader = new ConsecutiveLoader<>(this::startLoad, s -> s.charAt(0));

  private Async<String> startLoad(String source) {
    if (source.endsWith("!")) {
      return Asyncs.constant(source);
    }
    SimpleAsync<String> async = new SimpleAsync<>();
    myPending.put(source, async);
    return async;
  }

  private void load(String source) {
    myLoader.load(source, myResults::add, t -> myResults.add("failed " + t.getMessage()));
  }

  @Test
  public void onlyTheLatestLoadOfAKeyIsDelivered() {
    load("a1");
    load("a2");
    load("b1");
    load("c1");
    // a2 replaced a1 under key a, so three keys (a, b and c) are registered, not four.
    assertEquals(3, myLoader.registrationsNum());
    // With c cancelled, completing c1 later delivers nothing.
    myLoader.cancelLoad('c');
    // a1 was superseded by a2, so its success is dropped.
    myPending.get("a1").success("a1");
    myPending.get("c1").success("c1");
    myPending.get("a2").success("a2");
    // A failure goes to the error callback and is logged as "failed b1".
    myPending.get("b1").failure(new RuntimeException("b1"));
    assertEquals(Arrays.asList("a2", "failed b1"), myResults);
    assertEquals(0, myLoader.registrationsNum());
  }

  @Test
  public void aPendingLoadSupersededByAnImmediateOneLeavesNothingPending() {
    load("a1");
    // a2! completes at once through a constant async and is delivered during load, so a1's later
    // success finds nothing registered.
    load("a2!");
    myPending.get("a1").success("a1");
    assertEquals(Arrays.asList("a2!"), myResults);
    assertEquals(0, myLoader.registrationsNum());
  }
}
