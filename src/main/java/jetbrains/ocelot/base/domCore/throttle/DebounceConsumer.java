/*
 * Debounces values. Each accept cancels the running timer and starts a new one, so the consumer
 * gets only the last value, once no call has arrived for the delay. With the first flag set, the
 * very first value is delivered at once. After dispose, any further accept or dispose throws.
 */
package jetbrains.ocelot.base.domCore.throttle;

import java.util.function.Consumer;

import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.registration.Registration;

public class DebounceConsumer<TypeT> implements DisposableConsumer<TypeT> {
    private final int myDelay;

    private final boolean myFirst;

    private final Consumer<TypeT> myConsumer;

    private TypeT myPendingValue;

    private Registration myReg;

    private boolean myHasPendingValue;

    private boolean myWasInvoked;

    private boolean myDisposed;

    DebounceConsumer(int delay, boolean first, Consumer<TypeT> consumer) {
        myDelay = delay;
        myFirst = first;
        myConsumer = consumer;
    }

    @Override
    public void accept(TypeT value) {
        checkIfNotDisposed();

        if (myReg != null) {
            myReg.dispose();
        }

        // Only the first call on the whole instance is delivered at once, because myWasInvoked is
        // never reset; the leading calls of later bursts wait like any other.
        if (myFirst && !myWasInvoked) {
            myConsumer.accept(value);
        } else {
            myPendingValue = value;
            myHasPendingValue = true;
        }

        myWasInvoked = true;

        // Example with a delay of 100: values accepted at 0 ms and 50 ms lead to a single
        // delivery, of the 50 ms value, at 150 ms.
        myReg = DomWindow.setTimeout(() -> {
            myReg = null;
            if (myHasPendingValue) {
                myConsumer.accept(myPendingValue);
                myPendingValue = null;
                myHasPendingValue = false;
            }
        }, myDelay);
    }

    @Override
    public void dispose() {
        checkIfNotDisposed();
        if (myReg != null) {
            myReg.dispose();
            myReg = null;
        }
        myDisposed = true;
    }

    private void checkIfNotDisposed() {
        if (myDisposed) {
            throw new IllegalStateException("Consumer already disposed");
        }
    }
}
