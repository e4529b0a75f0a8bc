/*
 * Base cell type of a worksheet. It takes its first and last AST children from the full children
 * list and reports the worksheet holding its node as its parent.
 */
package jetbrains.datalore.platform.services.inputModel.block;

import java.util.List;

import jetbrains.datalore.platform.services.ast.AstElement;
import jetbrains.datalore.platform.services.inputModel.OtElementBase;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Base of the cells of a worksheet; its AST children are those of its node's child roles.
 */
public abstract class Block extends OtElementBase<Worksheet> {
    protected Block(WrapperContext ctx, NodeConceptId conceptId) {
        super(ctx, conceptId);
    }

    protected Block(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    @Override
    public AstElement firstChild() {
        // Builds the whole list just to pick one element; an empty list gives null rather than an
        // exception.
        List<AstElement> children = children();
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public AstElement lastChild() {
        List<AstElement> children = children();
        // The last index is size minus one; with a single child, firstChild and lastChild return
        // the same element.
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public Worksheet getParent() {
        return getParentNode();
    }
}
