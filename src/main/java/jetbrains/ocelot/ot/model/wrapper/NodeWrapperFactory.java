package jetbrains.ocelot.ot.model.wrapper;

import jetbrains.ocelot.ot.model.node.Node;

/**
 * Makes the wrapper of a node, or gives null for a node whose concept it does not know.
 */
public interface NodeWrapperFactory {
  NodeWrapper<?> createWrapperFor(WrapperContext ctx, Node node);
}
