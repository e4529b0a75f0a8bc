/*
 * Chooses the wrapper for a node by its concept id, checking the workbook concept first and then
 * the worksheet concept, and gives null when neither matches.
 */
package jetbrains.datalore.notebook.common.workbook;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Wraps the workbook and worksheet nodes of a notebook.
 */
public final class NotebookInputModelNodeFactory implements NodeWrapperFactory {
    @Override
    public NodeWrapper<?> createWrapperFor(WrapperContext ctx, Node node) {
        if (NotebookWorkbook.CONCEPT_ID.equals(node.getConceptId())) {
            return new NotebookWorkbook(ctx, node);
        }
        if (NotebookWorksheet.CONCEPT_ID.equals(node.getConceptId())) {
            return new NotebookWorksheet(ctx, node);
        }
        // Blocks, reports and any other concepts end here unwrapped.
        return null;
    }
}
