/*
 * Wraps a browser file list, giving its length and indexed access to each file.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSProperty;

public abstract class FileList implements JsObject {
    @JSProperty("length")
    public native int getLength();

    public native File item(int i);
}
