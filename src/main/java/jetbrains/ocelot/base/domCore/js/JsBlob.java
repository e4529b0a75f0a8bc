/*
 * An opaque JavaScript object type with no members, accepted by FormData.append with a filename.
 */
package jetbrains.ocelot.base.domCore.js;

public abstract class JsBlob implements JsObject {
}
