/*
 * Factory methods that wrap a Runnable or a Consumer in throttling or debouncing objects. The
 * Runnable overloads adapt the consumer versions by passing null as the value and forwarding
 * dispose. The overloads without the first flag pass false.
 */
package jetbrains.ocelot.base.domCore.throttle;

import java.util.function.Consumer;

public final class Throttling {

    public static DisposableRunnable throttle(int delay, Runnable runnable) {
        // Without first, the leading call of the first window waits until the window ends.
        return throttle(delay, false, runnable);
    }

    public static DisposableRunnable throttle(int delay, boolean first, Runnable runnable) {
        // The returned runnable wraps this one consumer, so disposing the runnable cancels any
        // pending run and blocks later calls.
        DisposableConsumer<Object> throttled = throttle(delay, first, v -> runnable.run());
        return new DisposableRunnable() {
            @Override
            public void run() {
                throttled.accept(null);
            }

            @Override
            public void dispose() {
                throttled.dispose();
            }
        };
    }

    public static <TypeT> DisposableConsumer<TypeT> throttle(int delay, Consumer<TypeT> consumer) {
        return throttle(delay, false, consumer);
    }

    /**
     * Throttle delivers at most one value per delay window and keeps only the latest value that
     * arrives during the window, delivering it when the window ends.
     */
    public static <TypeT> DisposableConsumer<TypeT> throttle(int delay, boolean first, Consumer<TypeT> consumer) {
        return new ThrottleConsumer<>(delay, first, consumer);
    }

    public static DisposableRunnable debounce(int delay, Runnable runnable) {
        return debounce(delay, false, runnable);
    }

    public static DisposableRunnable debounce(int delay, boolean first, Runnable runnable) {
        DisposableConsumer<Object> debounced = debounce(delay, first, v -> runnable.run());
        return new DisposableRunnable() {
            @Override
            public void run() {
                debounced.accept(null);
            }

            @Override
            public void dispose() {
                debounced.dispose();
            }
        };
    }

    public static <TypeT> DisposableConsumer<TypeT> debounce(int delay, Consumer<TypeT> consumer) {
        return debounce(delay, false, consumer);
    }

    /**
     * Debounce waits until calls stop for the delay, then delivers only the last value; each new
     * call restarts the wait.
     */
    public static <TypeT> DisposableConsumer<TypeT> debounce(int delay, boolean first, Consumer<TypeT> consumer) {
        return new DebounceConsumer<>(delay, first, consumer);
    }

    private Throttling() {
    }
}
