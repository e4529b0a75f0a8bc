/*
 * Java view of a script-owned worker object as TeaVM exposes it: message and error handlers go
 * onto its onmessage and onerror properties, messages are sent with postMessage, and terminate
 * stops the worker.
 */
package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSProperty;

public abstract class DomWorker extends DomEventTarget {

  @JSProperty("onmessage")
  public native void onMessage(DomEventListener<DomMessageEvent> messageListener);

  @JSProperty("onerror")
  public native void onError(DomEventListener<DomBaseEvent> errorListener);

  public native void postMessage(JsObject message);

  public native void terminate();

  /**
   * The private constructor stops Java code from building or subclassing this type.
   */
  private DomWorker() {
  }
}
