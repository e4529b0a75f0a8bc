package jetbrains.ocelot.base.domCore.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered, mutable list of Attribute values that initElement applies in list order.
 */
public class Attributes {
  private final List<Attribute> myAttributes = new ArrayList<Attribute>();

  Attributes(final Attribute... attributes) {
    Collections.addAll(myAttributes, attributes);
  }

  public List<Attribute> getAttributes() {
    // Returns the live list, not a copy.
    return myAttributes;
  }

  Attributes attr(final Attribute prop) {
    // Adds to this list and returns it, so calls can chain.
    myAttributes.add(prop);
    return this;
  }
}
