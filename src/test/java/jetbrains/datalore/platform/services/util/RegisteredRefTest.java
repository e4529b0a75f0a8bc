/*
 * Checks RegisteredRef.removeAfter. It returns the supplier's async and removes the registration
 * once that async ends, here by failing, after which get throws IllegalStateException. When the
 * supplier itself throws, the registration is removed at once and the exception is passed on to
 * the caller.
 */
package jetbrains.datalore.platform.services.util;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.registration.Registration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class RegisteredRefTest {
  /**
   * Counts doRemove calls across both refs built in the test.
   */
  private final Value<Integer> myRemoved = new Value<>(0);

  private RegisteredRef<String> newRef() {
    return new RegisteredRef<>("x", new Registration() {
      @Override
      protected void doRemove() {
        myRemoved.set(myRemoved.get() + 1);
      }
    });
  }

  @Test
  public void removeAfterRemovesOnceTheAsyncEndsOrAtOnceIfTheSupplierThrows() {
    RegisteredRef<String> ref = newRef();
    SimpleAsync<Integer> async = new SimpleAsync<>();
    assertSame(async, ref.removeAfter(() -> async));
    assertEquals("x", ref.get());
    assertEquals(0, (int) myRemoved.get());
    async.failure(new RuntimeException());
    assertEquals(1, (int) myRemoved.get());
    try {
      ref.get();
      fail();
    } catch (IllegalStateException expected) {
    }

    try {
      newRef().<Integer>removeAfter(() -> {
        throw new IllegalArgumentException();
      });
      fail();
    } catch (IllegalArgumentException expected) {
    }
    // Two removals in total means each ref was removed exactly once.
    assertEquals(2, (int) myRemoved.get());
  }
}
