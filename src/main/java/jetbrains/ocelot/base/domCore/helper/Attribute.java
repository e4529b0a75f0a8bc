package jetbrains.ocelot.base.domCore.helper;

import jetbrains.ocelot.base.domCore.dom.DomElement;

/**
 * Deferred change that DomHelper.initElement applies to a new element.
 */
public interface Attribute {
  void apply(DomElement element);
}
