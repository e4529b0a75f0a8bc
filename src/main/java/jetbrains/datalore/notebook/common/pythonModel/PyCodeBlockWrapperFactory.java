/*
 * Wraps a node as a Python code block when its concept id is PyCodeBlock's; any other node gives
 * null.
 */
package jetbrains.datalore.notebook.common.pythonModel;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Wraps Python code block nodes.
 */
public final class PyCodeBlockWrapperFactory implements NodeWrapperFactory {
    @Override
    public NodeWrapper<?> createWrapperFor(WrapperContext ctx, Node node) {
        // Each call builds a new wrapper for the node.
        return PyCodeBlock.CONCEPT_ID.equals(node.getConceptId()) ? new PyCodeBlock(ctx, node) : null;
    }
}
