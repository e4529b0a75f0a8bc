package jetbrains.datalore.notebook.common.pythonModel;

import jetbrains.datalore.platform.services.inputModel.block.TextBlock;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * A block of Python code.
 */
public class PyCodeBlock extends TextBlock {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("8pUWdofQif4KrpnHC03vTn", "PyCodeBlock", true);
    /**
     * Maps this concept to the node constructor, so nodes of this concept are wrapped as
     * PyCodeBlock.
     */
    public static final TypeMappingNodeFactory.Type<PyCodeBlock> FACTORY = new TypeMappingNodeFactory.Type<>(CONCEPT_ID, PyCodeBlock::new);

    /**
     * A new empty block, outside any worksheet until it is added to one.
     */
    public PyCodeBlock(WrapperContext ctx) {
        super(ctx, CONCEPT_ID);
    }

    public PyCodeBlock(WrapperContext ctx, Node node) {
        // Wraps an existing node of this concept.
        super(ctx, node);
    }
}
