/*
 * Static bridges to the worker's own global scope. Each JSBody script assigns a global handler or
 * calls a global function, so only one handler per event is held at a time. initString reads a
 * global named __initString, which must be defined before it is called, or the script throws.
 */
package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSBody;

public abstract class DomWorkerGlobalScope implements JsObject {
  @JSBody(script = "onmessage = handler;", params = "handler")
  public static native void onMessage(DomEventListener<DomMessageEvent> handler);

  @JSBody(script = "onclose = handler;", params = "handler")
  public static native void onClose(DomEventListener<DomBaseEvent> handler);

  @JSBody(script = "onerror = handler;", params = "handler")
  public static native void onError(DomEventListener<DomBaseEvent> handler);

  @JSBody(script = "postMessage(message);", params = "message")
  public static native void postMessage(String message);

  @JSBody(script = "close();")
  public static native void close();

  @JSBody(script = "return __initString;")
  public static native String initString();

  private DomWorkerGlobalScope() {
  }
}
