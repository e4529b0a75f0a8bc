/*
 * Markdown cell of a worksheet, a text block told apart from other text blocks only by its concept
 * id.
 */
package jetbrains.datalore.notebook.common.markdownModel;

import jetbrains.datalore.platform.services.inputModel.block.TextBlock;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * A block of Markdown text.
 */
public class MarkdownBlock extends TextBlock {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("Yf7WebWeTs4HZNlPU3pvep", "MarkdownBlock", true);
    /**
     * Pairs the concept id with a constructor, for factories that build wrappers by concept.
     */
    public static final TypeMappingNodeFactory.Type<MarkdownBlock> FACTORY = new TypeMappingNodeFactory.Type<>(CONCEPT_ID, MarkdownBlock::new);

    /**
     * Makes a block with a new node of this concept, not yet in any worksheet.
     */
    public MarkdownBlock(WrapperContext ctx) {
        super(ctx, CONCEPT_ID);
    }

    /**
     * Wraps a node that already exists in the model.
     */
    public MarkdownBlock(WrapperContext ctx, Node node) {
        super(ctx, node);
    }
}
