package jetbrains.ocelot.base.composite;

import java.util.List;

/**
 * A tree node that can be walked in all directions; a missing neighbour is null.
 */
public interface NavComposite<CompositeT extends NavComposite<CompositeT>> extends HasParent<CompositeT> {
  /**
   * CompositeT is the node type itself, so every navigation method returns it without casts.
   */
  List<CompositeT> children();

  CompositeT nextSibling();

  CompositeT prevSibling();

  CompositeT firstChild();

  CompositeT lastChild();
}
