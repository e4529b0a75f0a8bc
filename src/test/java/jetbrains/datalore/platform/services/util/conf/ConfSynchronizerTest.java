/*
 * Checks the bindings that ConfSynchronizer adds to a mapper's synchronizer configuration. A
 * one-way binding copies one source into several targets, a two-way binding keeps two properties
 * equal, and a plain registration is removed on detach. All of them act only between attachRoot
 * and detachRoot.
 */
package jetbrains.datalore.platform.services.util.conf;

import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ValueProperty;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.mapper.core.Mapper;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfSynchronizerTest {
  @Test
  public void oneWayAndTwoWayBindingsLiveWhileTheMapperIsAttached() {
    Property<String> source = new ValueProperty<>("a");
    Property<String> target1 = new ValueProperty<>();
    Property<String> target2 = new ValueProperty<>();
    Property<String> left = new ValueProperty<>("l");
    Property<String> right = new ValueProperty<>("r");
    Value<Boolean> removed = new Value<>(false);
    Mapper<Object, Object> mapper = new Mapper<Object, Object>(null, null) {
      @Override
      protected void registerSynchronizers(SynchronizersConfiguration conf) {
        ConfSynchronizer sync = ConfSynchronizer.of(conf);
        sync.oneWay(source, target1, target2);
        sync.twoWay(left, right);
        sync.forRegistration(new Registration() {
          @Override
          protected void doRemove() {
            removed.set(true);
          }
        });
      }
    };
    mapper.attachRoot();
    assertEquals("a", target1.get());
    assertEquals("a", target2.get());
    // On attach, the two-way binding copies left into right, so right starts as "l" and its own
    // "r" is lost.
    assertEquals("l", right.get());

    source.set("b");
    // Writing a target of the one-way binding does not flow back into the source or the other
    // target.
    target1.set("x");
    assertEquals("b", source.get());
    assertEquals("b", target2.get());

    right.set("r2");
    assertEquals("r2", left.get());
    left.set("l2");
    assertEquals("l2", right.get());

    // Detaching removes the registration and stops both bindings, so the later sets leave target2
    // and right at their old values.
    mapper.detachRoot();
    assertTrue(removed.get());
    source.set("c");
    left.set("l3");
    assertEquals("b", target2.get());
    assertEquals("l2", right.get());
  }
}
