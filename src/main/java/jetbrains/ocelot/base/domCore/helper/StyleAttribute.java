package jetbrains.ocelot.base.domCore.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.base.domCore.css.StyleMap;
import jetbrains.ocelot.base.domCore.dom.DomElement;

/**
 * Attribute that runs a fixed, ordered list of StyleProperty setters against an element's inline
 * style map.
 */
public class StyleAttribute implements Attribute {
  private final List<StyleProperty> myProperties = new ArrayList<StyleProperty>();

  StyleAttribute(final StyleProperty... properties) {
    // Copies the properties into the list when it is built.
    Collections.addAll(myProperties, properties);
  }

  @Override
  public void apply(final DomElement elt) {
    // Fetches the style map once and reuses it for every property.
    StyleMap styleMap = elt.getStyle();
    for (StyleProperty prop : myProperties) {
      // Applied in list order, so a later setter for the same CSS property wins.
      prop.apply(styleMap);
    }
  }
}
