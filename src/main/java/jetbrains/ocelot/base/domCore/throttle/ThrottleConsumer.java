package jetbrains.ocelot.base.domCore.throttle;

import java.util.function.Consumer;

import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Delivers at most once per delay window; values arriving inside a window collapse into the
 * latest, sent when the window ends.
 */
class ThrottleConsumer<TypeT> implements DisposableConsumer<TypeT> {
    private final int myDelay;

    private final boolean myFirst;

    private final Consumer<TypeT> myConsumer;

    private TypeT myPendingValue;

    private Registration myReg;

    private boolean myHasPendingValue;

    private boolean myWasInvoked;

    private boolean myDisposed;

    ThrottleConsumer(int delay, boolean first, Consumer<TypeT> consumer) {
        myDelay = delay;
        myFirst = first;
        myConsumer = consumer;
    }

    @Override
    public void accept(TypeT value) {
        checkIfNotDisposed();

        // While a window is open, only the newest value is kept; earlier pending ones are dropped.
        if (myReg != null) {
            myHasPendingValue = true;
            myPendingValue = value;
            return;
        }

        // Without first, the opening call of the first window is held, like later ones, until the
        // window ends.
        boolean deliver = myFirst || myWasInvoked;
        myWasInvoked = true;

        // Calling accept again from the timer opens a new window, so a pending value extends
        // throttling by one more delay. The window opens before delivery, so a value the consumer
        // passes back in while it is called waits for the window's end too.
        myReg = DomWindow.setTimeout(() -> {
            // Must be cleared before the re-entrant accept, otherwise that accept would just
            // re-queue the value.
            myReg = null;
            if (myHasPendingValue) {
                // The pending value is taken first, so one that arrives during its delivery stays
                // pending.
                TypeT pendingValue = myPendingValue;
                myPendingValue = null;
                myHasPendingValue = false;
                accept(pendingValue);
            }
        }, myDelay);

        if (deliver) {
            myConsumer.accept(value);
        } else {
            myPendingValue = value;
            myHasPendingValue = true;
        }
    }

    @Override
    public void dispose() {
        // Disposing twice throws IllegalStateException.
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
