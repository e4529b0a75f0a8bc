/*
 * Exposes a browser file's name and its size in bytes as Java getters.
 */
package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSProperty;

public abstract class File implements JsObject {
    @JSProperty("name")
    public native String getName();

    @JSProperty("size")
    public native double getSize();
}
