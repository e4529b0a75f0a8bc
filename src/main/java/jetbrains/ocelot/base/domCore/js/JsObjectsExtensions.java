/*
 * Calls a global JavaScript renderTemplate function with a template name and returns its result as
 * a DOM element; the class cannot be instantiated.
 */
package jetbrains.ocelot.base.domCore.js;

import jetbrains.ocelot.base.domCore.dom.DomElement;

import org.teavm.jso.JSBody;

public final class JsObjectsExtensions {

    @JSBody(params = "templateName", script = "return renderTemplate(templateName)")
    public static native DomElement renderTemplate(String templateName);

    private JsObjectsExtensions() {
    }
}
