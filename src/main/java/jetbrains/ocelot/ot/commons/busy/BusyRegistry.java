package jetbrains.ocelot.ot.commons.busy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services last reported busy; events and queries may come from any thread.
 */
public class BusyRegistry {
  private final Set<String> myBusyServices = ConcurrentHashMap.newKeySet();

  public boolean isBusy(String serviceName) {
    return myBusyServices.contains(serviceName);
  }

  /**
   * A repeated busy event, or an idle event for a name not in the set, leaves the set as it was.
   */
  public void onEvent(ServiceBusyEvent event) {
    if (event.isBusy()) {
      myBusyServices.add(event.getServiceName());
    } else {
      myBusyServices.remove(event.getServiceName());
    }
  }
}
