/*
 * Adds a service name to the busy flag, and BusyRegistry keys on that name; toString gives, for
 * example, "search busy".
 */
package jetbrains.ocelot.ot.commons.busy;

/**
 * A named service turned busy or idle.
 */
public class ServiceBusyEvent extends BusyEvent {
  private final String myServiceName;

  public ServiceBusyEvent(String serviceName, boolean busy) {
    super(busy);
    myServiceName = serviceName;
  }

  public String getServiceName() {
    return myServiceName;
  }

  @Override
  public String toString() {
    return myServiceName + " " + super.toString();
  }
}
