package jetbrains.ocelot.ot.commons.busy;

/**
 * Fired when a monitored part turns busy or idle again.
 */
public class BusyEvent {
  /**
   * True when the change is to busy, false when it is back to idle.
   */
  private final boolean myBusy;

  public BusyEvent(boolean busy) {
    myBusy = busy;
  }

  public boolean isBusy() {
    return myBusy;
  }

  @Override
  public String toString() {
    return myBusy ? "busy" : "idle";
  }
}
