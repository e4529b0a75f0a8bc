/*
 * Adapts a platform worksheet as a DataloreWorksheet. Name and id are read and written directly on
 * the worksheet. Blocks are exposed through a lazy iterable that wraps each block in a new
 * BlockImpl, and new blocks are created in the worksheet's own context.
 */
package jetbrains.datalore.notebook.impl;

import java.util.Iterator;

import jetbrains.datalore.notebook.api.BlockType;
import jetbrains.datalore.notebook.api.DataloreBlock;
import jetbrains.datalore.notebook.api.DataloreWorksheet;
import jetbrains.datalore.notebook.common.markdownModel.MarkdownBlock;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.ocelot.ot.model.node.NodeId;

final class WorksheetImpl implements DataloreWorksheet {
    private final Worksheet myWorksheet;

    WorksheetImpl(Worksheet worksheet) {
        this.myWorksheet = worksheet;
    }

    @Override
    public String getName() {
        return myWorksheet.name().get();
    }

    @Override
    public NodeId getId() {
        return myWorksheet.getId();
    }

    @Override
    public void rename(String newName) {
        myWorksheet.name().set(newName);
    }

    @Override
    public Iterable<DataloreBlock> getBlocks() {
        return new BlockList(myWorksheet);
    }

    @Override
    public void addBlock(int index, BlockType type) {
        Block block;
        // Only MARKDOWN and PYTHON create a block; OTHER or any other type returns without
        // changing the worksheet.
        switch (type) {
            case MARKDOWN:
                block = new MarkdownBlock(myWorksheet.getContext());
                break;
            case PYTHON:
                block = new PyCodeBlock(myWorksheet.getContext()); 
                break;
            default:
                return;
        }
        // Unlike addWorksheet, the index is not clamped here; it is passed to the block list as
        // given.
        myWorksheet.getBlocks().add(index, block);
    }

    @Override
    public void removeBlock(int index) {
        // The index is passed to the block list unchecked.
        myWorksheet.getBlocks().remove(index);
    }

    private static class BlockList implements Iterable<DataloreBlock> {
        private final Worksheet myWorksheet;

        BlockList(Worksheet worksheet) {
            myWorksheet = worksheet;
        }

        @Override
        public Iterator<DataloreBlock> iterator() {
            // A fresh iterator over the live block list on each call.
            return new BlockIterator(myWorksheet.getBlocks().iterator());
        }
    }

    private static class BlockIterator implements Iterator<DataloreBlock> {
        private final Iterator<Block> myIterator;

        private BlockIterator(Iterator<Block> iterator) {
            myIterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return myIterator.hasNext();
        }

        @Override
        public DataloreBlock next() {
            return new BlockImpl(myIterator.next());
        }
    }
}
