package jetbrains.ocelot.ot.commons.busy;

/**
 * Tasks waiting in an event thread's queue; busy once they reach the critical size.
 */
public class EdtLoadState implements LoadState {
  private final int myQueueSize;
  private final int myCriticalQueueSize;

  public EdtLoadState(int queueSize, int criticalQueueSize) {
    myQueueSize = queueSize;
    myCriticalQueueSize = criticalQueueSize;
  }

  @Override
  public boolean isBusy() {
    // Reaching the limit counts: 10 of critical 10 is busy, 9 is idle.
    return myQueueSize >= myCriticalQueueSize;
  }

  @Override
  public String toString() {
    return "edt queue " + myQueueSize + "/" + myCriticalQueueSize;
  }
}
