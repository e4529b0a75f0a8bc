/*
 * Base for OT node wrappers that act as AST elements. Sibling lookup is delegated to AstModelUtil,
 * which skips non-AST siblings. children() walks the child ids in the order given by
 * getChildIdsOrder, wraps each child node through the context and keeps those that are AstElement.
 */
package jetbrains.datalore.platform.services.inputModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jetbrains.datalore.platform.services.ast.AstElement;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public abstract class OtElementBase<ParentT extends NodeWrapper<?>> extends NodeWrapper<ParentT> implements AstElement {
    protected OtElementBase(WrapperContext ctx, NodeConceptId conceptId) {
        super(ctx, conceptId);
    }

    protected OtElementBase(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    @Override
    public AstElement nextSibling() {
        return AstModelUtil.nextSibling(this);
    }

    @Override
    public AstElement prevSibling() {
        return AstModelUtil.prevSibling(this);
    }

    @Override
    public List<AstElement> children() {
        List<AstElement> children = new ArrayList<>();
        List<NodeChildId> childIdsOrder = getChildIdsOrder();

        // iterate over existing children by child ids sequence
        for (NodeChildId id : childIdsOrder) {
            // Within one child id, children keep the order the node returns them in; the ids
            // themselves set the order between groups.
            for (Node childNode : getNode().get(id)) {
                // Each child node is wrapped through the shared context; wrappers that are not
                // AstElement are left out of the result.
                NodeWrapper<?> child = getContext().getWrapperFor(childNode);
                if (child instanceof AstElement) {
                    children.add((AstElement) child);
                }
            }
        }

        return children;
    }

    /**
     * Returns the child ids in the order their children are listed.
     * Subclasses with more than one child id must override this method.
     *
     * @return ordered child ids list
     */
    public List<NodeChildId> getChildIdsOrder() {
        // Uses the child id set the node reports at call time: with zero ids the result is empty,
        // with one it is that id, and with two or more it throws.
        Set<NodeChildId> childIds = getNode().getChildIds();
        if (childIds.size() > 1) {
            throw new IllegalStateException("You have to strictly define order of child ids in order to avoid ambiguity. Please just override this method");
        }

        return childIds.isEmpty()
                ? Collections.emptyList()
                : Collections.singletonList(childIds.iterator().next());
    }
}
