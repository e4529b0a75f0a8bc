package jetbrains.ocelot.base.domCore.helper;

import jetbrains.ocelot.base.domCore.dom.DomElement;

/**
 * Immutable name/value pair that sets one DOM attribute when applied.
 */
public class SimpleAttribute implements Attribute {
  private final String myName;
  private final String myValue;

  /**
   * Package-private, so DomHelper.attr is the usual way to create one.
   */
  SimpleAttribute(final String name, final String value) {
    myName = name;
    myValue = value;
  }

  String getName() {
    return myName;
  }

  String getValue() {
    return myValue;
  }

  @Override
  public void apply(final DomElement elt) {
    // Overwrites any existing attribute of the same name.
    elt.setAttribute(getName(), getValue());
  }
}
