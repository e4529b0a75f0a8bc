/*
 * A typed JavaScript object wrapper with no calls of its own.
 */
package jetbrains.ocelot.base.domCore.dom;

import jetbrains.ocelot.base.domCore.js.JsObject;

public abstract class DomSelection implements JsObject {
}
