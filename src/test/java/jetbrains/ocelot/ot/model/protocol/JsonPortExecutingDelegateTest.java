/*
 * Tests two port wrappers against a hand-driven event thread. ManualEdt stores tasks with due
 * times and runs them only from runUntil, and EchoPort moves that clock forward by the cost of
 * each message it handles. This lets a test control both when work runs and how long it seems to
 * take. The first test shows the executing delegate creating its inner port on the thread,
 * forwarding input there, and dropping output once disposed. The second shows the throttling port
 * holding input back after handling runs over its limit.
 */
package jetbrains.ocelot.ot.model.protocol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

public class JsonPortExecutingDelegateTest {
  /** Runs its tasks only when asked, on a clock the test moves. */
  private static class ManualEdt implements EventDispatchThread {
    /**
     * The clock only moves in runUntil and in EchoPort's input.
     */
    private long myTime;
    private final List<Object[]> myTasks = new ArrayList<>();

    public long getCurrentTimeMillis() {
      return myTime;
    }

    public void schedule(Runnable r) {
      schedule(0, r);
    }

    public Registration schedule(int delay, Runnable r) {
      // Each task is stored as its due time and its runnable.
      Object[] task = {myTime + delay, r};
      myTasks.add(task);
      return new Registration() {
        protected void doRemove() {
          myTasks.remove(task);
        }
      };
    }

    public Registration scheduleRepeating(int period, Runnable r) {
      throw new UnsupportedOperationException();
    }

    void runUntil(long time) {
      // Math.max keeps the clock from moving back, so a later runUntil(0) only drains tasks that
      // are already due.
      myTime = Math.max(myTime, time);
      // The next task is looked up again after each run, so tasks that become due while others run
      // are handled in the same call. Among due tasks, the earliest scheduled runs first.
      for (Object[] task = next(); task != null; task = next()) {
        // The task is removed before it runs, so it is never picked twice.
        myTasks.remove(task);
        ((Runnable) task[1]).run();
      }
    }

    private Object[] next() {
      return myTasks.stream().filter(t -> (Long) t[0] <= myTime).findFirst().orElse(null);
    }
  }

  /** Records what it gets, echoes it to its output, and takes 30 ms a message, 60 for "slow". */
  private static class EchoPort implements Port<JsonChannel, JsonChannel> {
    private final List<String> myLog = new ArrayList<>();
    private final ManualEdt myEdt;
    private JsonChannel myOutput;

    EchoPort(ManualEdt edt) {
      myEdt = edt;
    }

    public JsonChannel getInput() {
      return msg -> {
        myLog.add(msg.getString(0));
        // The clock moves while the message is handled, so the wrapper sees time pass.
        myEdt.myTime += msg.getString(0).equals("slow") ? 60 : 30;
        myOutput.messageReceived(msg);
      };
    }

    public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
      myOutput = output;
    }

    public void dispose() {
      myLog.add("disposed");
    }
  }

  private static JsonArray msg(String text) {
    JsonArray result = new JsonArray();
    result.add(text);
    return result;
  }

  @Test
  public void runsOnEdtAndDropsOutputAfterDispose() {
    ManualEdt edt = new ManualEdt();
    List<EchoPort> ports = new ArrayList<>();
    // The supplier records each port it makes, so the size of ports shows whether the inner port
    // has been created yet.
    JsonPortExecutingDelegate port = new JsonPortExecutingDelegate(() -> {
      ports.add(new EchoPort(edt));
      return ports.get(0);
    }, edt);
    List<String> out = new ArrayList<>();
    port.setOutput(m -> out.add(m.getString(0)), Throwable::printStackTrace);
    port.getInput().messageReceived(msg("a"));
    // Nothing is created until the thread runs.
    assertEquals(0, ports.size());

    edt.runUntil(0);
    assertEquals("[a]", ports.get(0).myLog.toString());
    assertEquals("[a]", out.toString());

    port.getInput().messageReceived(msg("b"));
    // Dispose comes before b's task runs: b still reaches the inner port, but its echo no longer
    // reaches out.
    port.dispose();
    edt.runUntil(0);
    assertEquals("[a, b, disposed]", ports.get(0).myLog.toString());
    assertEquals("[a]", out.toString());
  }

  @Test
  public void throttlesLongRuns() {
    ManualEdt edt = new ManualEdt();
    EchoPort inner = new EchoPort(edt);
    ThrottlingJsonPort port = new ThrottlingJsonPort(() -> inner, edt, 50, 100);
    List<String> out = new ArrayList<>();
    port.setOutput(m -> out.add(m.getString(0)), Throwable::printStackTrace);
    edt.runUntil(0);

    // the slow message overruns the 50 ms limit, so the next ones wait 100 ms
    for (String text : new String[] {"slow", "m1", "m2", "m3"}) {
      port.getInput().messageReceived(msg(text));
    }
    assertEquals("[slow]", inner.myLog.toString());
    edt.runUntil(159);
    assertEquals("[slow]", inner.myLog.toString());
    // a burst checks the time before each message: m1 at 0 ms, m2 at 30, none at 60
    edt.runUntil(160);
    assertEquals("[slow, m1, m2]", inner.myLog.toString());
    // Slow goes through at once and moves the clock to 60, so input waits until 160. From 160, m1
    // and m2 run and the clock reaches 220. The next wait ends at 320, when m3 runs.
    edt.runUntil(320);
    assertEquals("[slow, m1, m2, m3]", inner.myLog.toString());
    assertEquals(inner.myLog, out);

    port.dispose();
    edt.runUntil(0);
    // The inner port logs its disposal after the four messages.
    assertEquals("disposed", inner.myLog.get(4));
  }
}
