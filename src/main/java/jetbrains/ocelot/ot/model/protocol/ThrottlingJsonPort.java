/*
 * Port that runs a JSON port through the event dispatch thread and limits how long incoming
 * messages are processed in one go. Incoming messages are queued. When no delayed run is pending,
 * the queue is drained until runLimit ms have passed. If the run overran, the rest is resumed
 * after runDelay ms by a timer. Long runs are logged, and subclasses can hook in before and after
 * each run.
 */
package jetbrains.ocelot.ot.model.protocol;

import java.util.LinkedList;
import java.util.logging.Logger;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

public class ThrottlingJsonPort extends PortExecutingDelegate<JsonChannel> {
  private static final Logger LOG = Logger.getLogger(ThrottlingJsonPort.class.getName());

  private int myRunLimit;
  private int myRunDelay;
  /**
   * The shorter constructor makes this equal to runLimit, so every overrun is also warned about.
   */
  private int myWarnLimit;

  private final LinkedList<JsonArray> myQueue = new LinkedList<>();
  private final Registration myRunRegistration = Registration.EMPTY;

  private JsonChannel myWrappedInput;
  private Supplier<JsonChannel> myInputSupplier;
  private Registration myTimerReg;

  public ThrottlingJsonPort(Supplier<Port<JsonChannel, JsonChannel>> portSupplier, EventDispatchThread edt, int runLimit, int runDelay) {
    this(portSupplier, edt, runLimit, runDelay, runLimit);
  }

  public ThrottlingJsonPort(Supplier<Port<JsonChannel, JsonChannel>> portSupplier, EventDispatchThread edt, int runLimit, int runDelay, int warnLimit) {
    super(portSupplier, edt);

    myRunLimit = runLimit;
    myRunDelay = runDelay;
    myWarnLimit = warnLimit;
  }

  @Override
  protected JsonChannel createChannelDelegate(Supplier<JsonChannel> jsonChannelSupplier) {
    myInputSupplier = jsonChannelSupplier;
    // Unlike the other delegates, this one processes messages on the caller's thread instead of
    // scheduling them.
    return msg -> {
      myQueue.add(msg);

      // While a timer is pending, new messages are only queued; the timed run picks them up in
      // order.
      if (myTimerReg == null) {
        process();
      }
    };
  }

  private JsonChannel getWrappedInput() {
    if (myWrappedInput == null) {
      myWrappedInput = myInputSupplier.get();
    }

    return myWrappedInput;
  }

  private void process() {
    beforeProcess();

    long start = getEdt().getCurrentTimeMillis();

    // Time is checked before each message, so a run handles at least one message and can overrun
    // by one message's cost. Example: with runLimit 50 and 30 ms per message, messages start at 0
    // and 30, and the loop stops at 60.
    while (!myQueue.isEmpty() && getEdt().getCurrentTimeMillis() - start <= myRunLimit) {
      JsonArray array = myQueue.removeFirst();
      getWrappedInput().messageReceived(array);
    }

    long elapsedTime = getEdt().getCurrentTimeMillis() - start;
    boolean shouldWarn = elapsedTime > myWarnLimit;

    // An overrun schedules a delayed run even if the queue is already empty; that run then does
    // nothing.
    if (elapsedTime > myRunLimit) {
      //warn
      LOG.info("OT Messages handling took more than " + myRunLimit + " ms, the next messages handling is delayed for " + myRunDelay + " ms");
      if (shouldWarn) {
        LOG.warning("OT Messages handling took " + elapsedTime + " ms, consider profiling and optimizing your code");
      }

      //Restart the job
      if (myTimerReg == null) {
        myTimerReg = getEdt().schedule(myRunDelay, () -> {
          // Cleared before processing so that the resumed run can schedule another delay if it
          // overruns too.
          myTimerReg = null;
          process();
        });
      }
    }

    afterProcess(shouldWarn);
  }

  protected void beforeProcess() {
  }

  protected void afterProcess(boolean longRun) {
  }

  @Override
  public void dispose() {
    myRunRegistration.remove();

    // Cancels a pending delayed run so that no processing happens after dispose.
    if (myTimerReg != null) {
      myTimerReg.remove();
    }

    super.dispose();
  }
}
