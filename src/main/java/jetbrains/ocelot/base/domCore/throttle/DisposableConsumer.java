/*
 * Combines a value consumer with Disposable, so a throttled or debounced consumer can be
 * cancelled.
 */
package jetbrains.ocelot.base.domCore.throttle;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Disposable;

public interface DisposableConsumer<TypeT> extends Consumer<TypeT>, Disposable {
}
