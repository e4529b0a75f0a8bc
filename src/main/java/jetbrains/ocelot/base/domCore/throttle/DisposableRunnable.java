/*
 * A Runnable that can also be disposed, as returned by the Throttling factories.
 */
package jetbrains.ocelot.base.domCore.throttle;

import jetbrains.ocelot.base.registration.Disposable;

public interface DisposableRunnable extends Runnable, Disposable {
}
