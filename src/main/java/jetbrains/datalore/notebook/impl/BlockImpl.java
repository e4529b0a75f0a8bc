/*
 * Adapts a platform input-model block to the DataloreBlock interface by delegating id, type and
 * text lookups to the wrapped block.
 */
package jetbrains.datalore.notebook.impl;

import jetbrains.datalore.notebook.api.BlockType;
import jetbrains.datalore.notebook.api.DataloreBlock;
import jetbrains.datalore.notebook.common.markdownModel.MarkdownBlock;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.datalore.platform.services.inputModel.block.TextBlock;
import jetbrains.ocelot.base.observable.property.TextProperty;
import jetbrains.ocelot.ot.model.node.NodeId;

final class BlockImpl implements DataloreBlock {
    private final Block myBlock;

    BlockImpl(Block block) {
        this.myBlock = block;
    }

    @Override
    public NodeId getId() {
        return myBlock.getId();
    }

    @Override
    public BlockType getType() {
        // Type is decided by runtime class, with Python checked first; any block that is neither
        // code nor markdown reports OTHER.
        if (myBlock instanceof PyCodeBlock) {
            return BlockType.PYTHON;
        }
        if (myBlock instanceof MarkdownBlock) {
            return BlockType.MARKDOWN;
        }
        return BlockType.OTHER;
    }

    @Override
    public String getText() {
        // Text blocks return the current value of their text property; every other block falls
        // back to getCodeText.
        return (myBlock instanceof TextBlock) ? ((TextBlock)myBlock).text().get() : myBlock.getCodeText();
    }

    @Override
    public TextProperty getTextProperty() {
        // Only text blocks expose an editable property; all other blocks return null, so callers
        // must check before subscribing.
        return (myBlock instanceof TextBlock) ? ((TextBlock)myBlock).text() : null;
    }
}
