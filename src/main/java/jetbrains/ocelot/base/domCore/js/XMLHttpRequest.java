/*
 * Wraps the browser XMLHttpRequest. Calls follow the standard order: open, then any
 * setRequestHeader calls, then one send variant. The readystatechange handler can check
 * getReadyState and getStatus before it reads getResponseText.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSProperty;

public abstract class XMLHttpRequest implements JsObject {
    @JSProperty("onreadystatechange")
    public native void setOnReadyStateChange(JsCallback handler);
    @JSProperty("readyState")
    public native int getReadyState();
    @JSProperty("status")
    public native int getStatus();
    @JSProperty("responseText")
    public native String getResponseText();
    /**
     * Upload events are listened to on this separate event target, not on the request itself.
     */
    @JSProperty("upload")
    public native XMLHttpRequestUpload getUpload();
    @JSProperty("withCredentials")
    public native void setWithCredentials(boolean value);

    public native void open(String method, String url);
    public native void send();
    public native void send(FormData data);
    public native void send(String data);
    public native void abort();

    public native void setRequestHeader(String header, String value);
}
