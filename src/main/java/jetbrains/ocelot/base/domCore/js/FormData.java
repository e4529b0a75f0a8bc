/*
 * Builds multipart form fields from strings, files or blobs, optionally naming the file part, for
 * sending through XMLHttpRequest.send.
 */
package jetbrains.ocelot.base.domCore.js;

public abstract class FormData implements JsObject {
    public native void append(String key, String value);
    public native void append(String key, File value);
    public native void append(String key, File value, String filename);
    public native void append(String key, JsBlob value, String filename);
}
