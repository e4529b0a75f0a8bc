/*
 * The event target for a request's upload side, listened to through DomEventTarget.
 */
package jetbrains.ocelot.base.domCore.js;

import jetbrains.ocelot.base.domCore.dom.DomEventTarget;

public abstract class XMLHttpRequestUpload extends DomEventTarget {
}
