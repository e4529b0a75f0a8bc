/*
 * Runs named browser jobs one at a time from main, each started in a fresh task and limited to
 * five seconds. After each job it posts one tab-separated line to /report, and "#done" after the
 * last. A job ends only through the Done it receives, either at once or from a later callback. The
 * first outcome wins, cancels the timeout and schedules the next job. The jobs defined here cover
 * timers, uncaught errors, DOM building and events, throttling, query strings, intersection
 * observers, HTTP helpers and the JavaScript event thread. Further jobs are added to the same
 * ordered map when the class is initialized.
 */
package jetbrains.ocelot.base.domCore;

import static jetbrains.ocelot.base.domCore.helper.DomHelper.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import editorexample.EditorJobs;
import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.PlatformJobs;
import jetbrains.datalore.platform.services.httpUtil.HttpUtil;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.domCore.css.enumerables.CssOverflow;
import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.domCore.event.DomEvent;
import jetbrains.ocelot.base.domCore.js.JsObject;
import jetbrains.ocelot.base.domCore.js.QueryString;
import jetbrains.ocelot.base.domCore.observer.IntersectionObserver;
import jetbrains.ocelot.base.domCore.observer.IntersectionObserverEntry;
import jetbrains.ocelot.base.domCore.observer.IntersectionObserverOptions;
import jetbrains.ocelot.base.domCore.throttle.DisposableConsumer;
import jetbrains.ocelot.base.domCore.throttle.Throttling;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.jsEdt.JsEventDispatchThread;
import jetbrains.ocelot.base.registration.Registration;

import org.teavm.jso.JSBody;

/**
 * Jobs run in the browser one after another; each reports "ok" or its failure to the page's server.
 */
public final class BrowserJobs {
  /**
   * run may return before the job is over; the job must end by calling pass or fail, or the
   * timeout fails it.
   */
  public interface Job {
    void run(Done done) throws Exception;
  }

  /**
   * Ends a job; only the first outcome counts.
   */
  public interface Done {
    void fail(Throwable t);

    void pass();

    /**
     * Runs a callback's assertions; a failing one ends the job.
     */
    default void guard(Runnable check) {
      // Catching Throwable is needed because failed assertions are AssertionError, an Error rather
      // than an Exception.
      try {
        check.run();
      } catch (Throwable t) {
        fail(t);
      }
    }

    /**
     * Passes only if every check in the callback holds; a failing check fails the job and pass is
     * never reached.
     */
    default void last(Runnable check) {
      guard(() -> {
        check.run();
        pass();
      });
    }
  }

  /**
   * Insertion order is the order in which main runs the jobs.
   */
  public static final Map<String, Job> JOBS = new LinkedHashMap<>();

  static {
    JOBS.put("timers", BrowserJobs::timers);
    JOBS.put("uncaughtErrors", BrowserJobs::uncaughtErrors);
    JOBS.put("domHelper", BrowserJobs::domHelper);
    JOBS.put("domEvent", BrowserJobs::domEvent);
    JOBS.put("throttling", BrowserJobs::throttling);
    JOBS.put("queryString", BrowserJobs::queryString);
    JOBS.put("intersectionObserver", BrowserJobs::intersectionObserver);
    JOBS.put("httpUtil", BrowserJobs::httpUtil);
    JOBS.put("jsEventDispatchThread", BrowserJobs::jsEventDispatchThread);
    // Jobs from the other registries go after these; a repeated name would replace the earlier job
    // but keep its place in the map.
    PlatformJobs.register(JOBS);
    EditorJobs.register(JOBS);
  }

  /**
   * The request is synchronous, so each report, the final one included, has been sent before the
   * script goes on.
   */
  @JSBody(params = "text", script = "var reportRequest = new XMLHttpRequest();"
      + " reportRequest.open('POST', '/report', false); reportRequest.send(text);")
  private static native void report(String text);

  @JSBody(params = "element", script = "return element.outerHTML;")
  public static native String html(JsObject element);

  @JSBody(script = "return document.body;")
  public static native DomElement body();

  /**
   * Returns dispatchEvent's result, which is false when a listener cancelled the event; the event
   * bubbles, so delegated handlers on ancestors see it.
   */
  @JSBody(params = {"target", "type", "meta", "shift"}, script = "return target.dispatchEvent(new MouseEvent(type,"
      + " {bubbles: true, cancelable: true, metaKey: meta, shiftKey: shift}));")
  public static native boolean mouse(JsObject target, String type, boolean meta, boolean shift);

  /**
   * Throws from a separate timeout task, so the error is an uncaught JavaScript TypeError rather
   * than a Java exception.
   */
  @JSBody(params = "message", script = "setTimeout(function() { throw new TypeError(message); }, 0);")
  private static native void throwJsLater(String message);

  public static void main(String[] args) {
    next(JOBS.entrySet().iterator());
  }

  /**
   * Reports "#done" once the iterator is exhausted. Otherwise it takes the next entry, arms a 5000
   * ms timeout and runs the job under guard, so an exception thrown synchronously fails that job.
   */
  private static void next(Iterator<Map.Entry<String, Job>> jobs) {
    if (!jobs.hasNext()) {
      report("#done\t");
      return;
    }
    Map.Entry<String, Job> job = jobs.next();
    // A one-element array lets the Done reach the timeout registration, which is created only
    // after the Done is built.
    Registration[] timeout = new Registration[1];
    Done done = new Done() {
      // Set on the first outcome; any later pass, fail or timeout for the same job is ignored.
      private boolean myOver;

      @Override
      public void fail(Throwable t) {
        end(t.toString());
      }

      @Override
      public void pass() {
        end("ok");
      }

      private void end(String result) {
        if (!myOver) {
          myOver = true;
          // Without this, a job that already passed would also report a timeout failure five
          // seconds later.
          timeout[0].remove();
          report(job.getKey() + "\t" + result);
          // The next job starts from a fresh task, after this one's callbacks.
          DomWindow.setTimeout(() -> next(jobs), 0);
        }
      }
    };
    // A timeout goes through the same end path, so it reports like any other failure and starts
    // the next job.
    timeout[0] = DomWindow.setTimeout(() -> done.fail(new AssertionError("timed out")), 5000);
    done.guard(() -> {
      try {
        job.getValue().run(done);
      } catch (Exception e) {
        // Checked exceptions are wrapped so the Runnable can throw them; guard then reports the
        // wrapping RuntimeException.
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * The cancelled timeout, frame and idle callbacks must never run, while the others run once
   * each. The interval removes itself after its third run. Sorting before the comparison leaves
   * out the order in which the different kinds of callback fire.
   */
  private static void timers(Done done) {
    List<String> ran = new ArrayList<>();
    DomWindow.setTimeout(() -> ran.add("cancelled timeout"), 0).remove();
    DomWindow.requestAnimationFrame(() -> ran.add("cancelled frame")).remove();
    DomWindow.requestIdleCallback(() -> ran.add("cancelled idle")).remove();
    DomWindow.setTimeout(() -> ran.add("timeout"), 0);
    DomWindow.requestAnimationFrame(() -> ran.add("frame"));
    DomWindow.requestIdleCallback(() -> ran.add("idle"), 100);
    Registration[] interval = new Registration[1];
    interval[0] = DomWindow.setInterval(() -> {
      ran.add("interval");
      if (ran.stream().filter("interval"::equals).count() == 3) {
        interval[0].remove();
        // Runs after the idle callback's 100 ms deadline and two more interval periods.
        DomWindow.setTimeout(() -> done.last(() -> {
          ran.sort(null);
          assertEquals(Arrays.asList("frame", "idle", "interval", "interval", "interval", "timeout"), ran);
        }), 150);
      }
    }, 20);
  }

  /**
   * Applies the same checks to the event dispatch thread: scheduling only queues a task, cancelled
   * delayed and repeating tasks never run, and the repeating task stops itself after three runs.
   * The final check runs 50 ms after that.
   */
  private static void jsEventDispatchThread(Done done) {
    EventDispatchThread edt = JsEventDispatchThread.INSTANCE;
    List<String> ran = new ArrayList<>();
    edt.schedule(() -> ran.add("task"));
    edt.schedule(5, () -> ran.add("cancelled delayed")).remove();
    edt.scheduleRepeating(5, () -> ran.add("cancelled repeating")).remove();
    edt.schedule(20, () -> ran.add("delayed"));
    // Nothing may have run yet: schedule only queues the task, and a failure here throws out of
    // run, where guard reports it.
    assertTrue(ran.isEmpty());
    Registration[] repeating = new Registration[1];
    repeating[0] = edt.scheduleRepeating(10, () -> {
      ran.add("repeating");
      if (ran.stream().filter("repeating"::equals).count() == 3) {
        repeating[0].remove();
        edt.schedule(50, () -> done.last(() -> {
          ran.sort(null);
          assertEquals(Arrays.asList("delayed", "repeating", "repeating", "repeating", "task"), ran);
        }));
      }
    });
  }

  /**
   * Throws three errors from timeouts at 0, 5 and 10 ms and checks them once the window's handler
   * has collected the third. The checks expect them in that order.
   */
  private static void uncaughtErrors(Done done) {
    List<Throwable> caught = new ArrayList<>();
    IllegalStateException located = new IllegalStateException("located");
    // The exception gets a stack trace set by hand; the handler must then receive this very
    // object, unlike the second exception, which has none.
    located.setStackTrace(new StackTraceElement[] {new StackTraceElement("C", "m", "C.java", 1)});
    DomWindow.window().addUncaughtExceptionHandler(error -> {
      caught.add(error);
      if (caught.size() == 3) {
        done.last(() -> {
          // A Java exception without a stack trace arrives as the JavaScript error that carries it.
          assertSame(located, caught.get(0));
          assertEquals("Error: unlocated", caught.get(1).getMessage());
          assertEquals("TypeError: js failure", caught.get(2).getMessage());
          assertTrue(caught.get(2).getStackTrace()[0].getFileName().endsWith("/classes.js"));
        });
      }
    });
    DomWindow.setTimeout(() -> {
      throw located;
    }, 0);
    DomWindow.setTimeout(() -> {
      throw new IllegalStateException("unlocated");
    }, 5);
    DomWindow.setTimeout(() -> throwJsLater("js failure"), 10);
  }

  /**
   * Builds elements with the DOM helpers and compares their outerHTML with exact strings, so
   * attribute order and style text are part of the check. For example, width(10) renders as
   * "width: 10px" and margin(0) as "margin: 0px".
   */
  private static void domHelper(Done done) {
    DomElement div = div(attrs(id("x"), classNames("a", "b"),
        style(width(10), height(2.5), margin(0), overflow(CssOverflow.HIDDEN))), span(className("s"), innerText("hi")));
    assertEquals("<div id=\"x\" class=\"a b\" style=\"width: 10px; height: 2.5px; margin: 0px; overflow: hidden;\">"
        + "<span class=\"s\">hi</span></div>", html(div));
    // validationMinLength(3) becomes a data-validation-min-length attribute, and inputEmail puts
    // type="email" after the other attributes.
    assertEquals("<input placeholder=\"p\" data-validation-min-length=\"3\" type=\"email\">",
        html(inputEmail(placeholder("p"), validationMinLength(3))));
    done.pass();
  }

  /**
   * Checks a delegated click handler filtered by a selector and a checkbox change handler.
   */
  private static void domEvent(Done done) {
    DomElement inner = span(innerText("in"));
    DomElement other = span();
    DomElement root = div(div(className("item"), inner), other);
    List<String> seen = new ArrayList<>();
    // The handler adds "item" and returns false. A click inside .item is then dispatched with a
    // false result, meaning it was cancelled, while a click outside .item is not handled.
    Registration reg = DomEvent.on(root, DomEventType.CLICK, ".item", e -> seen.add("item") && false);
    assertFalse(mouse(inner, "click", false, false));
    assertTrue(mouse(other, "click", false, false));
    reg.remove();
    // After removal a click inside .item adds nothing; the final list holds only one "item".
    mouse(inner, "click", false, false);
    InputDomElement box = input(type("checkbox"));
    DomEvent.onCheckboxChanged(box, checked -> seen.add("checked " + checked));
    box.setChecked(true);
    // Setting checked from code fires no change event in the DOM, so one is dispatched by hand
    // after each change.
    mouse(box, "change", false, false);
    box.setChecked(false);
    mouse(box, "change", false, false);
    assertEquals(Arrays.asList("item", "checked true", "checked false"), seen);
    done.pass();
  }

  /**
   * All values are pushed within one task. The throttled and debounced consumers each pass on only
   * the last value, 3, once their 30 ms window ends, and the lone throttled consumer passes its
   * single value. Only the consumer built with true runs its first value at once, which is why out
   * holds just "r1" right after.
   */
  private static void throttling(Done done) {
    List<String> out = new ArrayList<>();
    DisposableConsumer<String> throttled = Throttling.throttle(30, out::add);
    DisposableConsumer<String> debounced = Throttling.debounce(30, v -> out.add("d" + v));
    DisposableConsumer<String> alone = Throttling.throttle(30, v -> out.add("alone " + v));
    for (String v : new String[] {"1", "2", "3"}) {
      throttled.accept(v);
      debounced.accept(v);
    }
    alone.accept("x");
    List<DisposableConsumer<String>> self = new ArrayList<>();
    self.add(Throttling.throttle(30, true, v -> {
      out.add("r" + v);
      if (v.equals("1")) {
        // A value passed in from inside the consumer's own callback is not run at once; it comes
        // out later as "r2".
        self.get(0).accept("2");
      }
    }));
    self.get(0).accept("1");
    assertEquals(Arrays.asList("r1"), out);
    // The four consumers fire in no fixed order, so the output is sorted before comparing.
    DomWindow.setTimeout(() -> done.last(() -> {
      out.sort(null);
      assertEquals(Arrays.asList("3", "alone x", "d3", "r1", "r2"), out);
    }), 150);
  }

  /**
   * Percent-encoded characters are decoded, so b reads "x y&z". A name with no value, an empty
   * value or no entry at all reads as null, and t also reads as null.
   */
  private static void queryString(Done done) {
    QueryString query = QueryString.parse("?a=1&b=x%20y%26z&c&d=&t=YQ==");
    assertNull(query.getParameter("t"));
    assertEquals("1", query.getParameter("a"));
    assertEquals("x y&z", query.getParameter("b"));
    assertNull(query.getParameter("c"));
    assertNull(query.getParameter("d"));
    assertNull(query.getParameter("e"));
    done.pass();
  }

  /**
   * A 3000 px spacer puts the target below the viewport, so the first callback must report that it
   * is not intersecting. Scrolling to 3000 must then bring a second callback that reports it is.
   * The observer is disconnected before the job passes.
   */
  private static void intersectionObserver(Done done) {
    assertTrue(IntersectionObserver.isSupported());
    DomElement target = div(innerText("target"));
    addChildren(body(), div(style(height(3000))), target);
    List<Boolean> seen = new ArrayList<>();
    IntersectionObserver observer = IntersectionObserver.create((IntersectionObserverEntry[] entries, IntersectionObserver o) -> {
      for (IntersectionObserverEntry entry : entries) {
        seen.add(entry.isIntersecting());
      }
      // The first callback uses guard rather than last, so the job stays open until the second
      // callback after the scroll.
      if (seen.size() == 1) {
        done.guard(() -> assertEquals(Arrays.asList(false), seen));
        DomWindow.window().scrollTo(0, 3000);
      } else {
        o.disconnect();
        done.last(() -> assertEquals(Arrays.asList(false, true), seen));
      }
    }, IntersectionObserverOptions.create(null, 0));
    observer.observe(target);
  }

  /**
   * Sends requests to /api/echo and compares each answer with the expected list of method, X-Test
   * header value, content type and body. After all five have answered, a request to a missing path
   * must fail with a message containing "status 404".
   */
  private static void httpUtil(Done done) {
    JsonPersister<List<String>> list = CollectionPersisters.listJsonPersister(JsonPersisters.STRING);
    // Each request starts when it is put into the map, and every answer is matched to its own
    // expected value whatever order the answers arrive in.
    Map<Async<?>, List<String>> expected = new LinkedHashMap<>();
    expected.put(HttpUtil.getRequest("/api/echo", list, HttpUtil.header("X-Test", "g")),
        Arrays.asList("GET", "g", "", ""));
    expected.put(HttpUtil.postRequest("/api/echo", "hi", JsonPersisters.STRING, list),
        Arrays.asList("POST", "", "application/json", "\"hi\""));
    // patchRequest gives the raw response, so it is parsed into a list through map.
    expected.put(HttpUtil.patchRequest("/api/echo").map(r -> HttpUtil.parse(r, list)),
        Arrays.asList("PATCH", "", "", ""));
    expected.put(HttpUtil.deleteRequest("/api/echo", list), Arrays.asList("DELETE", "", "", ""));
    // This delete carries only a header and no persister, so its expected result is null.
    expected.put(HttpUtil.deleteRequest("/api/echo", HttpUtil.header("X-Test", "d")), null);
    List<Object> answers = new ArrayList<>();
    expected.forEach((async, value) -> async.onResult(result -> {
      // guard rather than last: one wrong answer fails the job, and since the first outcome wins,
      // later answers cannot turn it back into a pass.
      done.guard(() -> assertEquals(value, result));
      answers.add(result);
      // The 404 request starts only after all five answers, so its result is the job's final
      // outcome.
      if (answers.size() == expected.size()) {
        HttpUtil.getRequest("/api/missing", list).onResult(r -> done.fail(new AssertionError("got " + r)),
            error -> done.last(() -> assertTrue(error.getMessage(), error.getMessage().contains("status 404"))));
      }
    }, done::fail));
  }

  private BrowserJobs() {
  }
}
