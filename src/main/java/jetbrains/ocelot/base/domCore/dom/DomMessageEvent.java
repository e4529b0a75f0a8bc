/*
 * An event type with no fields beyond those of DomBaseEvent.
 */
package jetbrains.ocelot.base.domCore.dom;

public abstract class DomMessageEvent extends DomBaseEvent {
}
