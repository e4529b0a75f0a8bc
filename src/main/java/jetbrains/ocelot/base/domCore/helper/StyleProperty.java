package jetbrains.ocelot.base.domCore.helper;

import jetbrains.ocelot.base.domCore.css.StyleMap;

/**
 * Deferred style change, built as a lambda by DomHelper factories.
 */
public interface StyleProperty {
  void apply(StyleMap styleMap);
}
