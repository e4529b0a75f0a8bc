/*
 * Wraps an EdtManager and optionally layers a MonitoringEdtManager over it to track queue load.
 * Load state and busy-event subscriptions are available only when monitoring is on; the lifecycle
 * and thread accessors always forward to the wrapped manager.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.edt.EdtManager;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.busy.BusyEvent;
import jetbrains.ocelot.ot.commons.busy.EdtLoadState;
import jetbrains.ocelot.ot.commons.busy.HasLoadState;
import jetbrains.ocelot.ot.commons.busy.MonitoringEdtManager;
import jetbrains.ocelot.ot.commons.configuration.Configuration;

public class EdtManagerBusyWrapper implements EdtManager, HasLoadState {
  /**
   * When true, myEdtManager is a MonitoringEdtManager in every constructor, which is what makes
   * the casts below valid.
   */
  private final boolean myBusyMonitoringEnabled;
  private final EdtManager myEdtManager;

  public EdtManagerBusyWrapper(String edtName, Configuration configuration) {
    // The factory, the monitoring flag and the critical queue size all come from the
    // configuration.
    EdtManager edtManager = configuration.get(HasEdtParameters.EDT_MANAGER_FACTORY).createEdtManager(edtName);
    myBusyMonitoringEnabled = configuration.get(HasEdtParameters.BUSY_MONITORING_ENABLED);
    if (myBusyMonitoringEnabled) {
      Integer criticalQueueSize = configuration.get(HasEdtParameters.EDT_QUEUE_BUSY_SIZE);
      myEdtManager = new MonitoringEdtManager(criticalQueueSize, edtManager);
    }
    else {
      myEdtManager = edtManager;
    }
  }

  /**
   * Always monitors, using the given critical queue size.
   */
  public EdtManagerBusyWrapper(EdtManager edtManager, int criticalQueueSize) {
    myBusyMonitoringEnabled = true;
    myEdtManager = new MonitoringEdtManager(criticalQueueSize, edtManager);
  }

  /**
   * Never monitors, and uses the manager as given.
   */
  public EdtManagerBusyWrapper(EdtManager edtManager) {
    myBusyMonitoringEnabled = false;
    myEdtManager = edtManager;
  }

  public boolean isBusyMonitoringEnabled() {
    return myBusyMonitoringEnabled;
  }

  public EdtLoadState getLoadState() {
    // Returns null when monitoring is disabled.
    return myBusyMonitoringEnabled ? ((MonitoringEdtManager) myEdtManager).getLoadState() : null;
  }

  public Registration addHandler(EventHandler<? super BusyEvent> handler) {
    // When monitoring is disabled, the handler is not registered and an empty registration is
    // returned.
    return myBusyMonitoringEnabled ? ((MonitoringEdtManager) myEdtManager).addHandler(handler) : Registration.EMPTY;
  }

  public EventDispatchThread getEdt() {
    return myEdtManager.getEdt();
  }

  public void finish() {
    myEdtManager.finish();
  }

  public void kill() {
    myEdtManager.kill();
  }

  public boolean isStopped() {
    return myEdtManager.isStopped();
  }

  @Override
  public String toString() {
    return myEdtManager.toString();
  }
}
