/*
 * Hands every task to DomWindow's setTimeout or setInterval and reads time from
 * System.currentTimeMillis. One shared instance exists, since the constructor is private.
 */
package jetbrains.ocelot.base.edt.jsEdt;

import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.registration.Registration;

/**
 * The browser's own event loop: tasks run as the window's timers.
 */
public final class JsEventDispatchThread implements EventDispatchThread {
  public static final JsEventDispatchThread INSTANCE = new JsEventDispatchThread();

  private JsEventDispatchThread() {
  }

  @Override
  public long getCurrentTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public void schedule(Runnable r) {
    // Uses a zero delay and drops the returned registration, so this task cannot be cancelled.
    DomWindow.setTimeout(r, 0);
  }

  @Override
  public Registration schedule(int delayMillis, Runnable r) {
    return DomWindow.setTimeout(r, delayMillis);
  }

  @Override
  public Registration scheduleRepeating(int periodMillis, Runnable r) {
    return DomWindow.setInterval(r, periodMillis);
  }
}
