package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.css.StyleMap;
import jetbrains.ocelot.base.domCore.js.JsObject;
import jetbrains.ocelot.base.domCore.js.JsObjects;
import jetbrains.ocelot.base.domCore.js.JsRunnable;
import jetbrains.ocelot.base.domCore.js.JsUncaughtExceptionHandler;
import jetbrains.ocelot.base.registration.Registration;

import org.teavm.jso.JSBody;
import org.teavm.jso.JSExceptions;
import org.teavm.jso.JSProperty;

/**
 * Represents the window containing DOM document
 */
public abstract class DomWindow extends DomEventTarget {

  //region Public static fields
  @JSBody(script = "return window;")
  public static native DomWindow window();

  /**
   * Reads the global localStorage; accessing it can throw in browsers where storage is disabled.
   */
  @JSBody(script = "return localStorage;")
  public static native DomStorage localStorage();

  public static DomDocument document() {
    return window().getDocument();
  }

  public static DomConsole console() {
    return window().getConsole();
  }

  public static DomHistory history() {
    return window().getHistory();
  }

  public static DomNavigator navigator() {
    return window().getNavigator();
  }

  public static DomLocation location() {
    return window().getLocation();
  }
  //endregion

  @JSBody(script = "return encodeURI(str);", params = "str")
  public static native String encodeURI(String uri);

  @JSBody(script = "return decodeURI(str);", params = "str")
  public static native String decodeURI(String uri);

  @JSBody(script = "return decodeURIComponent(str);", params = "str")
  public static native String decodeURIComponent(String uri);

  /**
   * Escapes given uri so it's safe to use within browser API
   * @param uri to escape
   * @return escaped uri
   */
  @JSBody(script = "return encodeURIComponent(str);", params = "str")
  public static native String encodeURIComponent(String uri);

  /**
   * Calls a function or evaluates an expression after a specified number of milliseconds
   *
   * @param task  Function to call
   * @param delay The number of milliseconds to wait before executing the code.
   * @return timeout handle
   */
  public static Registration setTimeout(Runnable task, int delay) {
    // The method reference wraps the Java Runnable in a JsRunnable so the browser timer can call
    // it; the returned id is captured for cancellation.
    int timeout = doSetTimeout(task::run, delay);
    // Removing the registration clears the timeout; if the task has already run, clearTimeout on a
    // spent id does nothing.
    return new Registration() {
      @Override
      protected void doRemove() {
        doClearTimeout(timeout);
      }
    };
  }

  /**
   * Calls a function or evaluates an expression after a specified number of milliseconds
   *
   * @param task  Function to call
   * @param delay The number of milliseconds to wait before executing the code.
   * @return timeout handle
   */
  @JSBody(script = "return setTimeout(runnable, delay);", params = {"runnable", "delay"})
  public static native int doSetTimeout(JsRunnable task, int delay);

  /**
   * Cancels a timeout previously established by calling setTimeout
   *
   * @param timeout The returned value from the corresponding call to the setTimeout.
   */
  @JSBody(script = "clearTimeout(id);", params = "id")
  public static native void doClearTimeout(int timeout);

  /**
   * Repeatedly calls a function or executes a code snippet, with a fixed time delay between each call
   *
   * @param task  Function to call
   * @param delay the delay (in milliseconds) between executions of the specified code.
   * @return interval handle
   */
  public static Registration setInterval(Runnable task, int delay) {
    // The interval id is captured so the registration can stop further runs; without removal the
    // task repeats until the page unloads.
    int interval = doSetInterval(task::run, delay);
    return new Registration() {
      @Override
      protected void doRemove() {
        doClearInterval(interval);
      }
    };
  }

  /**
   * Repeatedly calls a function or executes a code snippet, with a fixed time delay between each call
   *
   * @param task  Function to call
   * @param delay the delay (in milliseconds) between executions of the specified code.
   * @return interval handle
   */
  @JSBody(script = "return setInterval(runnable, delay);", params = {"runnable", "delay"})
  public static native int doSetInterval(JsRunnable task, int delay);

  /**
   * Cancels a timed repeating action which was previously established by a call to setInterval()
   *
   * @param interval The value returned by the Window.setInterval() method.
   */
  @JSBody(script = "clearInterval(id);", params = "id")
  public static native void doClearInterval(int interval);

  /**
   * Requests that the browser calls a specified function to update an animation before the next repaint.
   *
   * @param task Runnable to animate
   * @return registration that cancels the request
   */
  public static Registration requestAnimationFrame(Runnable task) {
    // The request id is kept so the registration can cancel the frame callback before it fires.
    int requestId = doRequestAnimationFrame(task::run);
    return new Registration() {
      @Override
      protected void doRemove() {
        doCancelAnimationFrame(requestId);
      }
    };
  }

  /**
   * Requests that the browser calls a specified function to update an animation before the next repaint.
   *
   * @param task Runnable to animate
   * @return animation request Id
   */
  @JSBody(script = "return requestAnimationFrame(callback);", params = "callback")
  public static native int doRequestAnimationFrame(JsRunnable task);

  /**
   * Cancels an animation frame request previously scheduled through a call to
   * Window.requestAnimationFrame(), which is also known as cancelAF
   *
   * @param requestId The ID value returned by the call to Window.requestAnimationFrame() that requested the callback.
   */
  @JSBody(script = "return cancelAnimationFrame(requestId);", params = "requestId")
  public static native void doCancelAnimationFrame(int requestId);

  /**
   * Requests that the browser calls a specified function when it is idle, or before the next repaint
   * if idle callbacks are not supported. Uses a default timeout of 30 seconds.
   *
   * @param task Runnable to call
   * @return registration that cancels the request
   */
  public static Registration requestIdleCallback(Runnable task) {
    // Default timeout is 30_000 ms, so the task runs within 30 seconds even if the browser never
    // goes idle.
    return requestIdleCallback(task, 30_000);
  }

  /**
   * Requests that the browser calls a specified function when it is idle, or before the next repaint
   * if idle callbacks are not supported.
   *
   * @param task Runnable to call
   * @param timeout The timeout option specifies the timeout in milliseconds.
   * @return registration that cancels the request
   */
  public static Registration requestIdleCallback(Runnable task, int timeout) {
    // The id may come from requestIdleCallback or from requestAnimationFrame, depending on browser
    // support; doCancelIdleCallback picks the matching cancel function by the same test.
    int requestId = doRequestIdleCallback(task::run, timeout);
    return new Registration() {
      @Override
      protected void doRemove() {
        doCancelIdleCallback(requestId);
      }
    };
  }

  /**
   * Passes the task to requestIdleCallback if supported and otherwise to requestAnimationFrame.
   *
   * @param task    Runnable to call
   * @param timeout The timeout option specifies the timeout in milliseconds.
   * @return request Id that scheduled the callback
   */
  @JSBody(script = "return typeof requestIdleCallback !== 'undefined' ? requestIdleCallback(callback," +
    " { 'timeout': timeout }) : requestAnimationFrame(callback);", params = {"callback", "timeout"})
  public static native int doRequestIdleCallback(JsRunnable task, int timeout);

  /**
   * Passes id to cancelIdleCallback if supported and otherwise to cancelAnimationFrame
   *
   * @param id requestId to cancel
   */
  @JSBody(script = "return typeof cancelIdleCallback !== 'undefined' ? cancelIdleCallback(id) : cancelAnimationFrame(id);", params = "id")
  public static native void doCancelIdleCallback(int id);

  /**
   * The Java getter maps to the window's document property; the static document() above goes
   * through this.
   */
  @JSProperty("document")
  public native DomDocument getDocument();

  @JSProperty("console")
  public native DomConsole getConsole();

  @JSProperty("history")
  public native DomHistory getHistory();

  @JSProperty("navigator")
  public native DomNavigator getNavigator();

  @JSProperty("location")
  public native DomLocation getLocation();

  @JSProperty("opener")
  public native DomWindow getOpener();

  @JSProperty("opener")
  public native void setOpener(DomWindow opener);

  @JSProperty
  public native int getScrollX();

  @JSProperty
  public native int getScrollY();

  @JSProperty
  public native int getInnerWidth();

  @JSProperty
  public native int getInnerHeight();

  /**
   * Gets the device pixel ratio expressed as: the ratio of the resolution in physical pixels to the
   * resolution in CSS pixels for the current display device.
   * @return the device pixel ratio
   */

  @JSProperty
  public native double getDevicePixelRatio();

  /**
   * Returns computed style of given element
   *
   * @param elt DOM element
   * @return Javascript object containing style properties
   */
  public native StyleMap getComputedStyle(DomElement elt);

  public native DomSelection getSelection();

  public native void postMessage(String message, String origin);

  public native void postMessage(JsObject message, String origin);

  public native void scrollTo(int x, int y);

  public native String atob(String base64Encoded);

  public native String btoa(String unencoded);

  public native DomWindow open(String url, String name, String optionalFeatures);

  public native boolean confirm(String message);

  public native String prompt(String message);

  /**
   * Adds handler for uncaught exceptions
   */
  public void addUncaughtExceptionHandler(JsUncaughtExceptionHandler handler) {
    onEvent(DomEventType.ERROR, new DomEventListener<DomBaseEvent>() {
      @Override
      public void handleEvent(DomBaseEvent event) {
        // Error events can arrive with no event object; such events are ignored.
        if (JsObjects.isNullOrUndefined(event)) {
          return;
        }
        // The error property holds the thrown value; it may be absent, for example for script load
        // errors.
        JsObject error = JsObjects.getAsObject(event, "error");
        Throwable javaException = JSExceptions.getJavaException(error);
        // A Java exception with an empty stack trace carries no location, so it falls through to
        // parsing the JS error instead.
        if (javaException != null && javaException.getStackTrace().length != 0) {
          handler.handle(javaException);
        } else if (error != null) {
          handler.handle(DomErrorParser.parseError(error));
        }
      }
    }, false);
  }

  /**
   * Returns a Throwable built from the JS error behind the given throwable, or the throwable
   * itself when there is no JS error.
   */
  public Throwable getJsThrowable(Throwable throwable) {
    JsObject jsError = (JsObject) JSExceptions.getJSException(throwable);
    if (!JsObjects.isNullOrUndefined(jsError)) {
      return DomErrorParser.parseError(jsError);
    }
    return throwable;
  }
}
