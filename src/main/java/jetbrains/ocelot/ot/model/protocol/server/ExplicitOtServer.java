/*
 * Base for servers bound to a single event dispatch thread. Every port a subclass opens is wrapped
 * so its traffic runs on that thread, and subclasses can schedule work there through
 * getServerThreadHandler. ensurePersisted throws unless a subclass overrides it.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.busy.HasLoadState;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.model.entity.EntityId;

public abstract class ExplicitOtServer extends AbstractOtServer implements HasLoadState {
  private final EventDispatchThread myEdt;

  protected ExplicitOtServer(EventDispatchThread edt) {
    myEdt = edt;
  }

  protected abstract OtServerPort doOpenClientPort(ConnectionData data);

  @Override
  public final OtServerPort openClientPort(ConnectionData data) {
    return new ExplicitOtServerPort(doOpenClientPort(data), myEdt);
  }

  protected final Consumer<Runnable> getServerThreadHandler() {
    return r -> myEdt.schedule(r);
  }

  public EventDispatchThread getEdt() {
    return myEdt;
  }

  public Async<Void> ensurePersisted(EntityId rootId) {
    throw new UnsupportedOperationException();
  }
}
