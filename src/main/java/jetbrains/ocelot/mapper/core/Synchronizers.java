/*
 * Factories for synchronizers that copy property values, either one way or both ways; each keeps
 * the handler registrations it makes in attach and removes them in detach, so detach must follow
 * attach.
 */
package jetbrains.ocelot.mapper.core;

import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.WritableProperty;
import jetbrains.ocelot.base.registration.Registration;

public final class Synchronizers {
  /**
   * On attach the target takes the source's value, then every later source value.
   */
  public static <ValueT> Synchronizer forPropsOneWay(final ReadableProperty<? extends ValueT> source, final WritableProperty<? super ValueT> target) {
    return new Synchronizer() {
      private Registration myReg;

      @Override
      public void attach() {
        // The target is set before the handler is added, so the initial copy triggers no source
        // handler; after detach the target keeps its last value.
        target.set(source.get());
        myReg = source.addHandler(event -> target.set(event.getNewValue()));
      }

      @Override
      public void detach() {
        myReg.remove();
      }
    };
  }

  /**
   * On attach the target takes the source's value; after that a change of either is copied to the
   * other.
   */
  public static <ValueT> Synchronizer forPropsTwoWay(final Property<ValueT> source, final Property<ValueT> target) {
    return new Synchronizer() {
      private Registration mySourceReg;
      private Registration myTargetReg;
      private boolean mySyncing;

      @Override
      public void attach() {
        target.set(source.get());
        mySourceReg = source.addHandler(event -> copy(event.getNewValue(), target));
        myTargetReg = target.addHandler(event -> copy(event.getNewValue(), source));
      }

      private void copy(ValueT value, Property<ValueT> to) {
        // Stops the echo: a source change sets the target, the target's handler calls copy back
        // toward the source, and that call returns here because the flag is still set.
        if (mySyncing) {
          return;
        }
        mySyncing = true;
        try {
          to.set(value);
        } finally {
          // Cleared in finally so that an exception thrown by set does not block later copies.
          mySyncing = false;
        }
      }

      @Override
      public void detach() {
        mySourceReg.remove();
        myTargetReg.remove();
      }
    };
  }

  private Synchronizers() {
  }
}
